/*
 * Adapts a light sensor on a given port, reading its raw value and letting callers switch its
 * floodlight on and off.
 */
package org.jallelin.robot.nxt;

import lejos.nxt.LightSensor;
import lejos.nxt.SensorPort;

import org.jallelin.robot.defs.ESensorPort;
import org.jallelin.robot.defs.ESensorType;

public class ALightSensor extends ASensor {
	
	private LightSensor mSensor;
	
	public ALightSensor(final ESensorPort sensorPort) {
		// The port enum's ordinal is used directly as the leJOS sensor port index.
		mPortID = sensorPort.ordinal();
		mType = ESensorType.LIGHT_SENSOR;
		
		// create corresponding sensor with the floodlight off
		mSensor = new LightSensor(SensorPort.getInstance(mPortID), false);
	}
	
	@Override
	public float getValue() {
		return mSensor.readValue();
	}
	
	@Override
	public boolean hasLight() {
		return true;
	}
	
	@Override
	public void lightOn() {
		mSensor.setFloodlight(true);
	}
	
	@Override
	public void lightOff() {
		mSensor.setFloodlight(false);
	}
}
