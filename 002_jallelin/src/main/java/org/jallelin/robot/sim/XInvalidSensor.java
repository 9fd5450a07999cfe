/*
 * Provides one shared placeholder sensor: its type is INVALID_SENSOR, getValue returns -1 for any
 * reference, and visitors are sent to visitInvalidSensor. The private constructor keeps the
 * eagerly created instance the only one.
 */
package org.jallelin.robot.sim;

import org.jallelin.robot.defs.ESensorType;

public class XInvalidSensor extends BSensor {

	private static final XInvalidSensor sInvalidSensor = new XInvalidSensor();

	public static XInvalidSensor getInvalidSensor() {
		return sInvalidSensor;
	}

	private XInvalidSensor() {
		super(null);
	}

	@Override
	public ESensorType getType() {
		return ESensorType.INVALID_SENSOR;
	}

	@Override
	public float getValue(XSensorRef sensorRef) {
		return -1;
	}

	@Override
	public void manageVisitor(BModelVisitor v) {
		v.visitInvalidSensor(this);
	}
}
