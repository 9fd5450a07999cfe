/*
 * Reads an NXT sound sensor on an EV3 port, fetching into one sample buffer that is sized by the
 * sensor at construction and reused on every read.
 */
package org.jallelin.robot.ev3;

import lejos.hardware.ev3.LocalEV3;
import lejos.hardware.port.Port;
import lejos.hardware.sensor.NXTSoundSensor;

import org.jallelin.robot.defs.ESensorPort;
import org.jallelin.robot.defs.ESensorType;

public class ASoundSensor extends ASensor {

	private NXTSoundSensor mSensor;
	float[] mSample;
	
	public ASoundSensor(final ESensorPort sensorPort) {
		mPortID = sensorPort.ordinal();
		mType = ESensorType.SOUND_SENSOR;
		
		final Port port = LocalEV3.get().getPort(sensorPort.name());
		
		mSensor = new NXTSoundSensor(port);
		mSample = new float[mSensor.sampleSize()];
	}

	@Override
	public float getValue() {
		mSensor.fetchSample(mSample, 0);
		// Only the first sample element is reported, scaled by 100, so 0.35 becomes 35.
		return 100.0f * mSample[0];
	}
}
