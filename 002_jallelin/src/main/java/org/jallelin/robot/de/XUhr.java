package org.jallelin.robot.de;

import org.jallelin.robot.adapter.XAdapter;
import org.jallelin.robot.defs.ITimerAdapter;

/*
 * XUhr.java
 *
 */

class XUhr implements IUhr {
	//
	// Instances
	//
	private final ITimerAdapter mTimer; // Timer of the system

	//
	// Constructor
	//
	protected XUhr() {		 // Confinement of access
		// The timer adapter is fetched once, so this object keeps the factory's adapter from
		// construction time.
		mTimer = XAdapter.getFactory().getTimerAdapter();
	}

	//
	// Implementation of public interface
	//
	public long holeSystemzeit() {
		return mTimer.currentTimeMillis();
	}
	public void warteZeit(int milliseconds) {
		// The int is widened to the long that msDelay takes.
		mTimer.msDelay(milliseconds);
	}

}
