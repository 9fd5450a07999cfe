/*
 * Wraps a core sensor, or a core button, behind ISensor. Value reads, filter settings, integration
 * time and limit waits are forwarded to the core sensor. Listener support works through a pair of
 * EventAdapter objects: the one registered with the core dispatcher turns the core's callback into
 * ISensorListener.manageEvent, and setListener swaps the two so that the adapter just replaced is
 * not changed while it is being swapped out.
 */
package org.jallelin.robot.en;

import org.jallelin.robot.core.CEventDispatcher;
import org.jallelin.robot.core.CSensor;
import org.jallelin.robot.defs.EButtonType;
import org.jallelin.robot.defs.ESensorType;

/**
 * Robot sensor class implementation
 */
class XSensor implements ISensor {
    /**
     * Bridges a core dispatcher callback to the user's listener. It passes this XSensor, the new
     * value and change rate, and the sensor's current filter tolerances, and drops the old value,
     * old rate and event type.
     */
    private class EventAdapter implements CEventDispatcher.IHandler {

        /**
         * Volatile so that the dispatcher sees a listener written by setListener on another
         * thread.
         */
        private volatile ISensorListener mListener = null;

        EventAdapter() {
        }

        /* IHandler interface method. */
        @Override
        public void manageEvent(final int eventType, final float oldValue, final float value, final float oldRate, final float changeRate) {
            // The filter tolerances are read when the event arrives, not when the listener was
            // set.
            mListener.manageEvent(XSensor.this, value, changeRate, mSensor.getEventFilterValue(), mSensor.getEventFilterRate());
        }
    }

    /**
     * Protected so that XTouchSensor can call the touch-specific core methods on the same object.
     */
    protected CSensor mSensor;

    private volatile EventAdapter mAdapter = new EventAdapter();
    /**
     * The spare adapter, which receives the next listener before it is registered, so the
     * registered adapter keeps its listener during the swap.
     */
    private volatile EventAdapter mNewAdapter = new EventAdapter();

    XSensor(final ESensorPort port, final ESensorType type) {
        mSensor = CSensor.getSensor(org.jallelin.robot.defs.ESensorPort.values()[port.ordinal()], type);
    }

    XSensor(final EButtonType type) {
        mSensor = CSensor.getButton(type);
    }

    /* ISensor interface methods. */
    @Override
    public float getMeasuredValue() {
        return mSensor.getOutputValue();
    }


    @Override
    public float getChangeRate() {
        return mSensor.getChangeRate();
    }


    @Override
    public float getFilterToleranceValue() {
        return mSensor.getEventFilterValue();
    }


    @Override
    public float getFilterToleranceRate() {
        return mSensor.getEventFilterRate();
    }


    @Override
    public int getIntegrationTime() {
        return mSensor.getIntegrationTime();
    }


    @Override
    public void setFilterTolerances(final float toleranceValue, final float toleranceRate) {
        mSensor.setEventFilter(toleranceValue, toleranceRate);
    }


    @Override
    public void setIntegrationTime(final int integrationTime) {
        mSensor.setIntegrationTime(integrationTime);
    }


    @Override
    public void waitUntilBeyondLimit(final float limit) {
        mSensor.waitUntilBeyondLimit(limit);
    }


    @Override
    public void waitUntilBelowLimit(final float limit) {
        mSensor.waitUntilBelowLimit(limit);
    }


    /**
     * The timeout overloads return the core's boolean result, while the methods without a timeout
     * return nothing.
     */
    @Override
    public boolean waitUntilBeyondLimit(final float limit, final int timeout) {
        return mSensor.waitUntilBeyondLimit(limit, timeout);
    }


    @Override
    public boolean waitUntilBelowLimit(final float limit, final int timeout) {
        return mSensor.waitUntilBelowLimit(limit, timeout);
    }


    @Override
    public synchronized void setListener(final ISensorListener listener) {
        // Setting the same listener again does nothing, and the first setListener(null) does
        // nothing because both adapters start with a null listener.
        if (listener != mAdapter.mListener) {
            mNewAdapter.mListener = listener;
            // A null listener unregisters the handler entirely instead of registering an adapter
            // that holds null.
            mSensor.setEventHandler((null == listener) ? null : mNewAdapter);
            final EventAdapter oldAdapter = mAdapter;
            mAdapter = mNewAdapter;
            // After the swap, the adapter that was replaced becomes the spare and is overwritten
            // only on the next change.
            mNewAdapter = oldAdapter;
        }
    }


    @Override
    public void clearListener() {
        setListener(null);
    }


    @Override
    public boolean checkForEventOverflow() {
        // Calls the core's getAndResetOverflowFlag and returns its result.
        return mSensor.getAndResetOverflowFlag();
    }
}
