/*
 * Light sensor on a port: it builds the shared XSensor with the LIGHT_SENSOR type and switches the
 * built-in light through mSensor.
 */
package org.jallelin.robot.en;

import org.jallelin.robot.defs.ESensorType;

/**
 * This class implements {@link ILightSensor}.
 *
 */
class XLightSensor extends XSensor implements ILightSensor {

	XLightSensor(ESensorPort sensorPort) {
		super(sensorPort, ESensorType.LIGHT_SENSOR);

	}

	@Override
	public void switchLightOn() {
		mSensor.lightOn();
	}

	@Override
	public void switchLightOff() {
		mSensor.lightOff();
	}
}
