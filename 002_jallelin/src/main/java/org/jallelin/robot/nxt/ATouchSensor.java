/*
 * Adapts a touch sensor on a given port, reporting 1 while pressed and 0 otherwise; the port
 * enum's ordinal selects the leJOS sensor port.
 */
package org.jallelin.robot.nxt;

import lejos.nxt.SensorPort;
import lejos.nxt.TouchSensor;

import org.jallelin.robot.defs.ESensorPort;
import org.jallelin.robot.defs.ESensorType;

public class ATouchSensor extends ASensor {
	
	private TouchSensor mSensor;
	
	public ATouchSensor(final ESensorPort sensorPort) {
		mPortID = sensorPort.ordinal();
		mType = ESensorType.TOUCH_SENSOR;
		
		// Create corresponding sensor
		mSensor = new TouchSensor(SensorPort.getInstance(mPortID));
	}
	
	@Override
	public float getValue() {
		return mSensor.isPressed() ? 1.f : 0.f;
	}
}
