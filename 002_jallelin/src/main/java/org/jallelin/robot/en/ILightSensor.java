package org.jallelin.robot.en;

/**
 * This interface depicts a {@link ISensor} for sensors which have a
 * built in light.
 * 
 *
 */
public interface ILightSensor extends ISensor {

	/**
	 * Switch the built in light ON.
	 */
	public void switchLightOn();
	
	
	/**
	 * Switch the built in light OFF.
	 */
	public void switchLightOff();
}
