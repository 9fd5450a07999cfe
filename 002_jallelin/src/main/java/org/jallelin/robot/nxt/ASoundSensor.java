/*
 * Adapts a sound sensor on a given port, returning its current reading as the value.
 */
package org.jallelin.robot.nxt;

import lejos.nxt.SensorPort;
import lejos.nxt.SoundSensor;

import org.jallelin.robot.defs.ESensorPort;
import org.jallelin.robot.defs.ESensorType;

public class ASoundSensor extends ASensor {
	
	private SoundSensor mSensor;
	
	public ASoundSensor(final ESensorPort sensorPort) {
		mPortID = sensorPort.ordinal();
		mType = ESensorType.SOUND_SENSOR;
		
		// Create corresponding sensor
		mSensor = new SoundSensor(SensorPort.getInstance(mPortID), false);
	}
	
	@Override
	public float getValue() {
		return mSensor.readValue();
	}
}
