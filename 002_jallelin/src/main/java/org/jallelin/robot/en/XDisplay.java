/*
 * Display facade that fetches its adapter once, from XAdapter's factory, when it is constructed,
 * and then passes each IDisplay call to the adapter's clear or draw method with the matching
 * arguments.
 */
package org.jallelin.robot.en;

import org.jallelin.robot.adapter.XAdapter;
import org.jallelin.robot.defs.IDisplayAdapter;

/**
 * Display implementation forwarding to the display adapter.
 * 
 *
 */
class XDisplay implements IDisplay {

	// attributes
	private final IDisplayAdapter mDisplay;

	protected XDisplay() {
		this.mDisplay = XAdapter.getFactory().getDisplayAdapter();
	}

	public void refresh() {
		mDisplay.refresh();
	}

	public void clear() {
		mDisplay.clear();
	}

	public void clearLine(int line) {
		mDisplay.clear(line);
	}

	/**
	 * The argument order changes here: IDisplay takes the line before the column, while the
	 * adapter's clear takes column, line, length. For example, clearCharacters(2, 5, 3) calls
	 * clear(5, 2, 3).
	 */
	public void clearCharacters(int line, int column, int length) {
		mDisplay.clear(column, line, length);
	}

	public void write(char c, int column, int line) {
		mDisplay.draw(c, column, line);
	}

	public void write(int value, int column, int line) {
		mDisplay.draw(value, column, line);
	}

	public void write(int value, int column, int line, int digits) {
		mDisplay.draw(value, column, line, digits);
	}

	public void write(float value, int column, int line) {
		mDisplay.draw(value, column, line);
	}

	public void write(String aString, int column, int line) {
		mDisplay.draw(aString, column, line);
	}

	public void write(String aString, int column, int line, boolean alignment) {
		mDisplay.draw(aString, column, line, alignment);
	}

}
