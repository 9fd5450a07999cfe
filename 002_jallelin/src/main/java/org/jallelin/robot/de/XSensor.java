package org.jallelin.robot.de;

import org.jallelin.robot.core.CEventDispatcher;
import org.jallelin.robot.core.CSensor;
import org.jallelin.robot.defs.EButtonType;
import org.jallelin.robot.defs.ESensorPort;
import org.jallelin.robot.defs.ESensorType;

/*
 * XSensor.java
 *
 */

class XSensor implements ISensor {
	//
	// Instances
	//
	protected CSensor mSensor;

	//
	// Listener stuff
	//
	/*
	 * There are two private EventAdapter instances. They are exchanged
	 * synchronized but used unsynchronized, so one of them can be in use in
	 * its own thread while the listener is changed in another thread.
	 */
	private volatile EventAdapter mListenerAdapter;
	private volatile EventAdapter mKeepListenerAdapter;

	/*
	 * A private inner class implementing the handler interface of the kernel
	 * layer. It forwards the events to the listener with this sensor as
	 * source.
	 */
	private class EventAdapter implements CEventDispatcher.IHandler {
		private volatile ISensorbeobachter mListener = null;
		public void manageEvent(int eventType, float oldValue, float value,
		                        float oldRate, float rate) {
			// The event type from the kernel layer is not passed on.
			mListener.registriereEreignis(XSensor.this, value, rate,
			                              mSensor.getEventFilterValue(), mSensor.getEventFilterRate());
		}
	}

	//
	// Constructors
	//
	XSensor(ESensoranschluss anschluss, ESensorType sensortyp) {
		mListenerAdapter = new EventAdapter();
		mKeepListenerAdapter = new EventAdapter();
		// The two enumerations are matched by ordinal, so ESensoranschluss must list its ports in
		// the same order as ESensorPort. Reordering either one silently selects a different port,
		// and a fifth constant throws ArrayIndexOutOfBoundsException.
		mSensor = CSensor.getSensor(ESensorPort.values()[anschluss.ordinal()],
		                            sensortyp);
	}

	XSensor(EButtonType taster) {
		mListenerAdapter = new EventAdapter();
		mKeepListenerAdapter = new EventAdapter();
		mSensor = CSensor.getButton(taster);
	}

	//
	// Implementation of public interface
	//
	public float holeMesswert() {
		return mSensor.getOutputValue();
	}
	public float holeAenderungsrate() {
		return mSensor.getChangeRate();
	}
	public float holeFiltertoleranzMesswert() {
		return mSensor.getEventFilterValue();
	}
	public float holeFiltertoleranzAenderungsrate() {
		return mSensor.getEventFilterRate();
	}
	public int holeTraegheit() {
		return mSensor.getIntegrationTime();
	}
	public void setzeFiltertoleranzen(float filterValue, float filterRate) {
		mSensor.setEventFilter(filterValue, filterRate);
	}
	public void setzeTraegheit(int integrationTime) {
		mSensor.setIntegrationTime(integrationTime);
	}
	public void warteBisGrenzwertUeberschritten(float limit) {
		mSensor.waitUntilBeyondLimit(limit);
	}
	public void warteBisGrenzwertUnterschritten(float limit) {
		mSensor.waitUntilBelowLimit(limit);
	}
	public boolean warteBisGrenzwertUeberschritten(float limit, int timeout) {
		return mSensor.waitUntilBeyondLimit(limit, timeout);
	}
	public boolean warteBisGrenzwertUnterschritten(float limit, int timeout) {
		return mSensor.waitUntilBelowLimit(limit, timeout);
	}
	public synchronized void setzeBeobachter(ISensorbeobachter listener) {
		// Setting the listener that is already set does nothing, so the registered handler is not
		// swapped. The same holds for null when no listener is set.
		if(listener != mListenerAdapter.mListener) {
			// The new listener goes into the spare adapter. A dispatch already running on the
			// registered adapter keeps its own listener until it returns.
			mKeepListenerAdapter.mListener = listener;
			// A null listener removes the handler from the kernel sensor instead of registering an
			// adapter with no listener.
			mSensor.setEventHandler(null == listener ? null
			                                         : mKeepListenerAdapter);
			// After this swap, mListenerAdapter is always the adapter that is registered. The old
			// one becomes the spare and is overwritten at the next change.
			EventAdapter handoverAdapter = mListenerAdapter;
			mListenerAdapter = mKeepListenerAdapter;
			mKeepListenerAdapter = handoverAdapter;
		}
	}
	public void loescheBeobachter() {
		setzeBeobachter(null);
	}

	//
	// Implementation of XSensor specific
	//
	public boolean pruefeAufEreignisueberlauf() {
		// The flag is reset by this read, so a second call returns true only after a new overflow.
		return mSensor.getAndResetOverflowFlag();
	}

}
