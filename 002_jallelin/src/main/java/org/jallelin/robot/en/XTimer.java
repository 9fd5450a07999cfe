/*
 * Provides time queries and delays by forwarding to the platform timer adapter, which the factory
 * supplies when the object is created.
 */
package org.jallelin.robot.en;

import org.jallelin.robot.adapter.XAdapter;
import org.jallelin.robot.defs.ITimerAdapter;

/**
 * Implementation of the ITimer interface.
 *
 */
class XTimer implements ITimer {
    private final ITimerAdapter mTimer = XAdapter.getFactory().getTimerAdapter();

    protected XTimer() {
    }

    /* ITimer interface methods. */
    @Override
    public long getSystemTime() {
        return mTimer.currentTimeMillis();
    }


    @Override
    public void wait(final int milliseconds) {
        mTimer.msDelay(milliseconds);
    }
}
