package org.jallelin.robot.en;

/**
 * The names S1 to S4 of the sensor ports.
 * 
 *
 */
public enum ESensorPort {
	/**
	 * Same names and order as org.jallelin.robot.defs.ESensorPort, but a distinct type.
	 */
	S1, S2, S3, S4
}
