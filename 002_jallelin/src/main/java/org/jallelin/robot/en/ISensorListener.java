package org.jallelin.robot.en;

/**
 * Interface to be implemented by parties interested in sensor events.
 * If an object of this type is set as listener of a sensor, the
 * manageEvent method will be called on events from that sensor.
 * 
 *
 */
public interface ISensorListener {

	/**
	 * The source sensor is passed in, so one listener can serve several sensors. The last two
	 * values are the event filter tolerances.
	 */
	public void manageEvent(ISensor sensor, float value, float rate, float valueFilter, float rateFilter);
	
}
