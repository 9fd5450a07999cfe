package org.jallelin.robot.en;

/**
 * This enumeration is used by the moving methods of the implementations for
 * {@link IPilot} and {@link IMotor} to distinguish forward and backward motions
 * 
 *
 */
public enum EDirection {
	/** The positive move direction of a motor or the robot. */
	FORWARD,
	/** The negative move direction of a motor or the robot. */
	BACKWARD
}
