package org.jallelin.robot.en;

/**
 * The console that allows to write into the console of the PC.
 * 
 *
 */
public interface IPCConsole {
	/**
	 * This method opens the connection to the PC console.
	 */
	public void open();

	/**
	 * This method closes the connection to the PC console.
	 */
	public void close();

	/**
	 * This method writes a string to a PC console.
	 *
	 * @param aString  - The string to be written to the PC console
	 */
	public void write(String aString);

	/**
	 * This method writes a string to a PC console followed by a line break.
	 *
	 * @param aString - The string to be written to the PC console
	 */
	public void writeln(String aString);

}
