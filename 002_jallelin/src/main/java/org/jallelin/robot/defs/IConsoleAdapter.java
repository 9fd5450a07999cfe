package org.jallelin.robot.defs;

/**
 * Console interface for reporting status and results to the user.
 *
 */
public interface IConsoleAdapter {

	/**
	 * Opens the console connection.
	 */
	public void open();

	/**
	 * Closes the console connection.
	 */
	public void close();

	/**
	 * Writes a string to the console.
	 *
	 * @param text  - The string to be written to the console
	 */
	public void print(String text);

	/**
	 * Writes a string to the console followed by a line break.
	 *
	 * @param text The string to be written to the console
	 */
	public void println(String text);
}
