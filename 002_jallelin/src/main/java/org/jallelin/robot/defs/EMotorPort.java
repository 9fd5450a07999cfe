package org.jallelin.robot.defs;

/**
 * This enumeration type can be used to specify a motor port for some methods
 * of {@link IRobotAdapter}.
 *
 */
public enum EMotorPort {
	/**
	 * D.MOTOR_PORT_NUMBER counts these constants, so adding one changes it.
	 */
	A,
	B,
	C,
}
