package org.jallelin.robot.ev3;

import lejos.hardware.ev3.LocalEV3;
import lejos.hardware.port.Port;
import lejos.hardware.sensor.EV3UltrasonicSensor;
import lejos.robotics.RangeFinderAdapter;

import org.jallelin.robot.defs.ESensorPort;
import org.jallelin.robot.defs.ESensorType;

public class AUltrasonicSensor extends ASensor {
	private RangeFinderAdapter mSensor;
	
	public AUltrasonicSensor(final ESensorPort sensorPort) {
		mPortID = sensorPort.ordinal();
		final Port port = LocalEV3.get().getPort(sensorPort.name());
		mType = ESensorType.ULTRASONIC_SENSOR;
		// Set to 10 where other sensors keep the default of 1.
		mUpdatePeriodProlongationFactor = 10;
		
		int count = 0;
		
		// Retry sensor creation for a while; the final attempt lets its exception through.
		EV3UltrasonicSensor sensor = null;
		for (;;) {
			// Up to 101 attempts with caught exceptions, 10 ms apart, which is about one second.
			// One final attempt follows, and its exception propagates.
			if (count <= 100) {
				try {
					sensor = new EV3UltrasonicSensor(port);
					break;
				} 
				catch (final Exception ex) {
					count++;
					ATimer.getAdapter().msDelay(10);
				}
			} else {
				sensor = new EV3UltrasonicSensor(port);
				break;
			}
		}
		
		mSensor = new RangeFinderAdapter(sensor.getDistanceMode());
		// Enabled only after the distance-mode adapter exists.
		sensor.enable();
	}

	@Override
	public float getValue() {
		// The distance mode gives metres; scaled by 100 to centimetres, as on the NXT.
		final float value = 100.0f * mSensor.getRange();
		// Ranges above 240 are capped at 240, and positive infinity also becomes 240. A NaN fails
		// the comparison and passes through unchanged.
		if (value > 240.0f) {
			return 240.0f;
		} else {
			return value;
		}
	}
}
