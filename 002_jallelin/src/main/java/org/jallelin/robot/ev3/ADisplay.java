/*
 * Singleton display adapter that forwards each call straight to the EV3 text LCD, which is fetched
 * once when the class loads and shared by all callers.
 */
package org.jallelin.robot.ev3;

import lejos.hardware.ev3.LocalEV3;
import lejos.hardware.lcd.TextLCD;

import org.jallelin.robot.defs.IDisplayAdapter;

public class ADisplay implements IDisplayAdapter {
	private final static IDisplayAdapter sDisplayAdapter = new ADisplay();
	
	private final static TextLCD mLCD = LocalEV3.get().getTextLCD();
	
	static IDisplayAdapter getAdapter() {
		return sDisplayAdapter;
	}
	
	private ADisplay() {
	}
	
	@Override
	public void refresh() {
		mLCD.refresh();
	}
	
	@Override
	public void clear() {
		mLCD.clear();
	}
	
	@Override
	public void clear(int y) {
		mLCD.clear(y);
	}

	@Override
	public void clear(int x, int y, int width) {
		mLCD.clear(x, y, width);
	}

	@Override
	public void draw(char c, int x, int y) {
		mLCD.drawChar(c, x, y);
	}

	@Override
	public void draw(int v, int x, int y) {
		mLCD.drawInt(v, x, y);
	}
	
	@Override
	public void draw(int v, int x, int y, int width) {
		// The leJOS drawInt takes the field width before the coordinates, so the arguments are
		// reordered here; the number is padded to that many places.
		mLCD.drawInt(v, width, x, y);
	}

	@Override
	public void draw(float v, int x, int y) {
		// Floats are drawn through Float.toString, so 2.5f shows as "2.5" and the text length
		// varies with the value.
		mLCD.drawString(Float.toString(v), x, y);
	}

	@Override
	public void draw(String v, int x, int y) {
		mLCD.drawString(v, x, y);
	}

	@Override
	public void draw(String v, int x, int y, boolean bFlush) {
		mLCD.drawString(v, x, y, bFlush);
	}
}
