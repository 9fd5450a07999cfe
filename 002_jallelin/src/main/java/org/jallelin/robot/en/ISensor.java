package org.jallelin.robot.en;

/**
 * This interface defines the methods for sensors generally.
 * 
 *
 */
public interface ISensor {

	/**
	 * Returns the current value of the sensor.
	 *
	 * @return measured value
	 */
	public float getMeasuredValue();

	/**
	 * Returns the change rate of the measured value.
	 * 
	 * @return change rate
	 */
	public float getChangeRate();

	/**
	 * Returns the filter tolerance for the measured value.
	 *
	 * @return the filter tolerance (float)
	 */
	public float getFilterToleranceValue();

	/**
	 * Returns the filter tolerance for the change rate.
	 *
	 * @return the filter tolerance (float)
	 */
	public float getFilterToleranceRate();

	/**
	 * Returns the integration time of the sensor.
	 * 
	 * @return integration time
	 */
	public int getIntegrationTime();

	/**
	 * Set the tolerance values of the event filter.
	 * 
	 * @param valueTolerance
	 *            tolerance for the measured value
	 * @param rateTolerance
	 *            tolerance for the change rate
	 */
	public void setFilterTolerances(float valueTolerance, float rateTolerance);

	/**
	 * Set the integration time for this sensor.
	 * 
	 * @param time
	 *            integration time
	 */
	public void setIntegrationTime(int time);

	/**
	 * This method waits until this sensor reads a value beyond the limit
	 * provided.
	 *
	 * @param limit
	 *            target value
	 */
	public void waitUntilBeyondLimit(float limit);

	/**
	 * This method waits until this sensor reads a value below the limit
	 * provided.
	 *
	 * @param limit
	 *            target value
	 */
	public void waitUntilBelowLimit(float limit);

	/**
	 * This method waits a certain time for this sensor to read a value beyond
	 * the limit provided.
	 *
	 * @param limit
	 *            target value
	 * @param timeout
	 *            max wait time
	 * 
	 * @return result of the wait
	 */
	public boolean waitUntilBeyondLimit(float limit, int timeout);

	/**
	 * This method waits a certain time for this sensor to read a value below
	 * the limit provided.
	 *
	 * @param limit
	 *            target value
	 * @param timeout
	 *            max wait time
	 * 
	 * @return result of the wait
	 */
	public boolean waitUntilBelowLimit(float limit, int timeout);

	/**
	 * This method sets the listener of this sensor.
	 * 
	 * @param listener listener of this sensor
	 */
	public void setListener(ISensorListener listener);

	/**
	 * Clears the listener set by {@link #setListener(ISensorListener)}.
	 */
	public void clearListener();

	/**
	 * Checks for an event overflow and clears the overflow indicator.
	 * 
	 * @return boolean : true iff an event overflow occurred
	 */
	public boolean checkForEventOverflow();
}
