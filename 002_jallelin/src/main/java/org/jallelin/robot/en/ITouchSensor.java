package org.jallelin.robot.en;

/**
 * The TouchSensor interface offers the methods needed for button-like access
 * in addition to the {@link ISensor} interface.
 * 
 *
 */
public interface ITouchSensor extends ISensor {

	/**
	 * Returns the current state of the button-like sensor.
	 *
	 * @return true if pressed, false otherwise
	 */
	public boolean isPressed();

	/**
	 * Waits until the sensor is pressed.
	 */
	public void waitUntilPressed();

	/**
	 * Waits until the sensor is released.
	 */
	public void waitUntilReleased();

	/**
	 * Waits at most the given time until the sensor is pressed.
	 *
	 * @param timeout  -  the timeout
	 * @return  result of the wait
	 *
	 * @see #isPressed()
	 */
	public boolean waitUntilPressed(int timeout);

	/**
	 * Waits at most the given time until the sensor is released.
	 *
	 * @param timeout  -  the timeout
	 * @return  result of the wait
	 *
	 * @see #isPressed()
	 */
	public boolean waitUntilReleased(int timeout);
	
	/**
	 * This method waits until this sensor records a press event.
	 */
	public void waitForPressEvent();

	/**
	 * This method waits until this sensor records a release event.
	 */
	public void waitForReleaseEvent();

	/**
	 * This method waits until this sensor records a press event or reaches the
	 * timeout.
	 *
	 * @param timeout  -  the timeout
	 * @return  result of the wait
	 *
	 * @see #isPressed()
	 */
	public boolean waitForPressEvent(int timeout);

	/**
	 * This method waits until this sensor records a release event or reaches
	 * the timeout.
	 *
	 * @param timeout  -  the timeout
	 * @return  result of the wait
	 *
	 * @see #isPressed()
	 */
	public boolean waitForReleaseEvent(int timeout);
}
