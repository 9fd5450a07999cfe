package org.jallelin.robot.defs;

/**
 * Adapter interface for the display.
 * 
 *
 */
public interface IDisplayAdapter {

	/** (re-)displays all drawn items */
	public void refresh();

	/** clears all drawn items */
	public void clear();

	/**
	 * Clears a line.
	 *
	 * @param line - number of the line to be cleared
	 */
	public void clear(int line);

	/**
	 * Clears characters in a line, starting at a specified column
	 *
	 * @param column - start column, x-coordinate (grid)
	 * @param line - line number, where characters to be cleared, y-coordinate (grid)
	 * @param length - how many elements to be cleared
	 */
	public void clear(int column, int line, int length);

	/**
	 * Draws a character at the specified column and line
	 *
	 * @param c - to be drawn char
	 * @param column  - x-coordinate (grid)
	 * @param line  - y-coordinate (grid)
	 */
	public void draw(char c, int column, int line);

	/**
	 * Draws a number at the specified column and line
	 *
	 * @param value - value to be drawn
	 * @param column - x-coordinate (grid)
	 * @param line - y-coordinate (grid)
	 */
	public void draw(int value, int column, int line);

	/**
	 * Draws a number at the specified column and line, with digits
	 *
	 * @param value - value to be drawn
	 * @param column - x-coordinate (grid)
	 * @param line - y-coordinate (grid)
	 * @param digits - amount of digits
	 */
	public void draw(int value, int column, int line, int digits);

	/**
	 * Draws a number in a line at a specified column
	 *
	 * @param value - value to be drawn
	 * @param column - x-coordinate (grid)
	 * @param line - y-coordinate (grid)
	 */
	public void draw(float value, int column, int line);

	/**
	 * Draws a string in a line at a specified column
	 *
	 * @param text - String to be drawn
	 * @param column - x-coordinate (grid)
	 * @param line - y-coordinate (grid)
	 */
	public void draw(String text, int column, int line);

	/**
	 * Draws a string in a line at a specified column
	 *
	 * @param text - String to be drawn
	 * @param column - x-coordinate (grid)
	 * @param line - y-coordinate (grid)
	 * @param nxt_character_alignment - alignment of string
	 */
	public void draw(String text, int column, int line, boolean nxt_character_alignment);
}
