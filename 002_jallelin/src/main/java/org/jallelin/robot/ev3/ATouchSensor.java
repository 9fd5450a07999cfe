/*
 * Wraps an EV3 touch sensor on the given port and reports it as a number: getValue gives 1.0 while
 * pressed and 0.0 otherwise, matching how brick buttons are reported.
 */
package org.jallelin.robot.ev3;

import lejos.hardware.ev3.LocalEV3;
import lejos.hardware.port.Port;
import lejos.hardware.sensor.EV3TouchSensor;
import lejos.robotics.TouchAdapter;

import org.jallelin.robot.defs.ESensorPort;
import org.jallelin.robot.defs.ESensorType;

public class ATouchSensor extends ASensor {
	
	private TouchAdapter mSensor;
	
	public ATouchSensor(final ESensorPort sensorPort) {
		mPortID = sensorPort.ordinal();
		mType = ESensorType.TOUCH_SENSOR;
		
		final Port port = LocalEV3.get().getPort(sensorPort.name());
		
		mSensor = new TouchAdapter(new EV3TouchSensor(port));
	}
	
	@Override
	public float getValue() {
		return mSensor.isPressed() ? 1.0f : 0.0f;
	}
}
