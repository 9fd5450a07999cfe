/*
 * Exposes the brick's LCD through one shared adapter whose methods pass straight through to leJOS
 * LCD calls.
 */
package org.jallelin.robot.nxt;

import lejos.nxt.LCD;

import org.jallelin.robot.defs.IDisplayAdapter;

/**
 * Adapter for the brick's LCD display.
 */
public class ADisplay implements IDisplayAdapter {

	/**
	 * Created once when the class loads; getAdapter returns this same instance on every call.
	 */
	private static final IDisplayAdapter sDisplayAdapter = new ADisplay();
	
	static IDisplayAdapter getAdapter() {
		return sDisplayAdapter;
	}
	
	private ADisplay() {
		// Empty
	}

	@Override
	public void refresh() {
		LCD.refresh();
	}

	@Override
	public void clear() {
		LCD.clear();
	}

	@Override
	public void clear(final int line) {
		LCD.clear(line);
	}

	@Override
	public void clear(final int line, final int begin, final int end) {
		LCD.clear(line, begin, end);
	}

	@Override
	public void draw(final char character, final int x, final int y) {
		LCD.drawChar(character, x, y);
	}

	@Override
	public void draw(final int number,final int x,final int y) {
		LCD.drawInt(number, x, y);
	}

	@Override
	public void draw(final int number,final int x,final int y,final int digits) {
		// LCD.drawInt takes the digit count before the coordinates, so the parameters are
		// reordered here.
		LCD.drawInt(number, digits, x, y);
	}

	@Override
	public void draw(final float number,final int x,final int y) {
		// Floats are drawn as their Float.toString text, so 2.5f appears as "2.5" starting at
		// column x, row y.
		LCD.drawString(Float.toString(number), x, y);
	}

	@Override
	public void draw(final String string, final int x, final int y) {
		LCD.drawString(string, x, y);
	}

	@Override
	public void draw(final String string,final int x,final int y,final boolean inverse) {
		LCD.drawString(string, x, y, inverse);
	}
}
