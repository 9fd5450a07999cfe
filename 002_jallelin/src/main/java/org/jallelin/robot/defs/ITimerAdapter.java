package org.jallelin.robot.defs;

/**
 * Interface that encapsulates the system timer.
 *
 */
public interface ITimerAdapter {

	/**
	 * This method returns system time in milliseconds.
	 *
	 * @return System time in milliseconds
	 */
	public long currentTimeMillis();

	/**
	 * Delays the thread execution.
	 *
	 * @param milliseconds  -  delay interval in milliseconds
	 */
	public void msDelay(long milliseconds);

}
