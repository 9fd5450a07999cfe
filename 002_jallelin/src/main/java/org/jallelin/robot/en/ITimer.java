package org.jallelin.robot.en;

/**
 * Interface that encapsulates the system timer of the robot.
 * 
 *
 */
public interface ITimer {

	/**
	 * This method returns the system time.
	 * 
	 * @return System time in milliseconds
	 */
	public long getSystemTime();

	/**
	 * Stops the current thread for a given time in milliseconds.
	 * 
	 * @param milli period of time in milliseconds
	 */
	public void wait(int milli);

}
