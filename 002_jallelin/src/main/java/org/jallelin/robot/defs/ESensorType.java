package org.jallelin.robot.defs;

/**
 * The class provides enumerations for <b>sensor types</b>.
 *
 */
public enum ESensorType {
	/** Sensor type: INVALID_SENSOR - <b>invalid type!</b> */
	INVALID_SENSOR,
	/** Sensor type: TOUCH_SENSOR */
	TOUCH_SENSOR,
	/** Sensor type: SOUND_SENSOR */
	SOUND_SENSOR,
	/** Sensor type: LIGHT_SENSOR */
	LIGHT_SENSOR,
	/** Sensor type: ULTRASONIC_SENSOR */
	ULTRASONIC_SENSOR
}
