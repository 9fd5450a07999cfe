package org.jallelin.robot.defs;

/**
 * This enumeration can be used to specify a sensor port with some sensor
 * related methods. There are four sensor ports, labeled from S1 to S4.
 *
 */
public enum ESensorPort {
	/**
	 * XSensor maps ESensoranschluss here by ordinal, and D.SENSOR_PORT_NUMBER counts these.
	 */
	S1, S2, S3, S4
}
