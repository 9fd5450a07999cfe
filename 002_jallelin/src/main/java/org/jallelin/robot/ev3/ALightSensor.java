/*
 * Reads light through an EV3 color sensor wrapped as a light detector; setReflected chooses
 * between reflected and ambient mode, the sensor starts in ambient mode, and lightOn and lightOff
 * switch between the two.
 */
package org.jallelin.robot.ev3;

import lejos.hardware.ev3.LocalEV3;
import lejos.hardware.port.Port;
import lejos.hardware.sensor.EV3ColorSensor;
import lejos.robotics.LightDetectorAdaptor;

import org.jallelin.robot.defs.ESensorPort;
import org.jallelin.robot.defs.ESensorType;

public class ALightSensor extends ASensor {
	private LightDetectorAdaptor mSensor;
	
	public ALightSensor(final ESensorPort sensorPort) {
		mPortID = sensorPort.ordinal();
		mType = ESensorType.LIGHT_SENSOR;
		
		final Port port = LocalEV3.get().getPort(sensorPort.name());
			
		mSensor = new LightDetectorAdaptor(new EV3ColorSensor(port));
		mSensor.setReflected(false);
	}
	
	@Override
	synchronized
	public float getValue() {
		// The detector reports a fraction, scaled here to a percentage: 0.42 becomes 42.
		return 100.0f * mSensor.getLightValue();
	}
	
	@Override
	public boolean hasLight() {
		return true;
	}
	
	@Override
	synchronized
	public void lightOn() {
		mSensor.setReflected(true);
	}
	
	@Override
	synchronized
	public void lightOff() {
		mSensor.setReflected(false);
	}
}
