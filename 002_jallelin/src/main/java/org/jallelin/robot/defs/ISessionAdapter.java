package org.jallelin.robot.defs;

/**
 * This interface is implemented by adapters that manage the session flow.
 *  
 */
public interface ISessionAdapter {

	/**
	 * This method resets all preferences to default values.
	 */
	public void resetPreferences();

	/**
	 * This method loads preferences associated with the given class.
	 *
	 * @param aClass - The class the preferences belong to.
	 */
	public void importPreferences(Class<?> aClass);

	/**
	 * This method loads preferences from the file specified by filePath.
	 *
	 * @param filePath - The path to a properties file
	 */
	public void importPreferences(String filePath);

	/**
	 * Starts the session flow.
	 */
	public void startSession();

	/**
	 * Stops the session flow.
	 */
	public void stopSession();

	/**
	 * This method may be used to simulate a button activity.
	 *
	 * @param button - the button
	 * @param timeOut
	 */
	public void pressButton(EButtonType button, int timeOut);

	/**
	 * This method may be used to simulate a clap.
	 *
	 * @param value
	 */
	public void clap(int value);

	/**
	 * This method may be used to simulate an overall noise level in
	 * the robot's environment
	 *
	 * @param value - noise level
	 */
	public void setNoiseLevel(int value);
}
