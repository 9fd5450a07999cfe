package org.jallelin.robot.nxt;

import lejos.nxt.SensorPort;
import lejos.nxt.UltrasonicSensor;

import org.jallelin.robot.defs.ESensorPort;
import org.jallelin.robot.defs.ESensorType;

public class AUltrasonicSensor extends ASensor {
	
	private UltrasonicSensor mSensor;
	
	public AUltrasonicSensor(final ESensorPort sensorPort) {
		mPortID = sensorPort.ordinal();
		mType = ESensorType.ULTRASONIC_SENSOR;
		mUpdatePeriodProlongationFactor = 10; // the update period is prolonged tenfold for this slow sensor
		
		// Create corresponding sensor in 'continuous' mode
		mSensor = new UltrasonicSensor(SensorPort.getInstance(mPortID));
		// Continuous mode keeps the sensor measuring, so getDistance returns the latest reading.
		mSensor.continuous();
	}
	
	@Override
	public float getValue() {
		return mSensor.getDistance();
	}
}
