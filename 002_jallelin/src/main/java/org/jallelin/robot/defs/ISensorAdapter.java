package org.jallelin.robot.defs;

/**
 * This interface must be implemented by all adapters of sensors.
 *
 */
public interface ISensorAdapter {

	/**
	 * Answer the port ID of this adapter.
	 *
	 * @return port ID
	 */
	public int getPortID();

	/**
	 * Answer the kind of sensor represented by this adapter.
	 *
	 * @return kind of sensor
	 */
	public ESensorType getType();

	public int getUpdatePeriodProlongationFactor();

	/**
	 * Answer the current value of the sensor.
	 *
	 * @return sensor value
	 */
	public float getValue();

	/**
	 * answer if this sensor has a light.
	 *
	 * @return hasLight
	 */
	public boolean hasLight();

	/**
	 * might be NOP if sensor has no light
	 */
	public void lightOn();

	/**
	 * might be NOP if sensor has no light
	 */
	public void lightOff();

	public void prepareSensorUpdates();
}
