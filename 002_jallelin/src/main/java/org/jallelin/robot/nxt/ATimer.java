/*
 * Provides one shared timer adapter giving system time in milliseconds and blocking delays through
 * leJOS Delay.
 */
package org.jallelin.robot.nxt;

import lejos.util.Delay;

import org.jallelin.robot.defs.ITimerAdapter;

public class ATimer implements ITimerAdapter {

	private static final ITimerAdapter sTimerAdapter = new ATimer();
	
	static ITimerAdapter getAdapter() {
		return sTimerAdapter;
	}
	
	private ATimer() {
		// Empty
	}

	@Override
	public long currentTimeMillis() {
		return System.currentTimeMillis();
	}

	@Override
	public void msDelay(final long milliseconds) {
		Delay.msDelay(milliseconds);
	}
}
