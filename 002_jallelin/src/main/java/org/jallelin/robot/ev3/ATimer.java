/*
 * Singleton timer that reports milliseconds elapsed since the singleton was created, not
 * wall-clock time: created at 1000 ms and read at 3500 ms, it returns 2500.
 */
package org.jallelin.robot.ev3;

import lejos.utility.Delay;

import org.jallelin.robot.defs.ITimerAdapter;

public class ATimer implements ITimerAdapter {
	private final static ITimerAdapter sTimerAdapter = new ATimer();
	
	static ITimerAdapter getAdapter() {
		return sTimerAdapter;
	}
	
	private final long mStartTime = System.currentTimeMillis();
	
	private ATimer() {
	}

	@Override
	public long currentTimeMillis() {
		return System.currentTimeMillis() - mStartTime;
	}

	@Override
	public void msDelay(final long durationInMS) {
		Delay.msDelay(durationInMS);
	}
}
