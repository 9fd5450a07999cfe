package org.jallelin.robot.en;

/**
 * The names A, B, C of the motor ports.
 * 
 *
 */
public enum EMotorPort {
	/**
	 * Same names and order as org.jallelin.robot.defs.EMotorPort, but a distinct type.
	 */
	A,
	B,
	C
}
