package org.jallelin.robot.core;

import org.jallelin.robot.adapter.XAdapter;
import org.jallelin.robot.defs.D;
import org.jallelin.robot.defs.EButtonType;
import org.jallelin.robot.defs.ESensorPort;
import org.jallelin.robot.defs.ESensorType;
import org.jallelin.robot.defs.IAdapterFactory;
import org.jallelin.robot.defs.ISensorAdapter;
import org.jallelin.robot.defs.ITimerAdapter;
import org.jallelin.robot.util.TVolatileRefArray;
import org.jallelin.robot.util.XTimedThread;

/**
 * Class for a sensor connected to a sensor port or for a button of the brick.
 * 
 * There is a one-to-one relationship between sensor ports and sensors: CSensor objects
 * are uniquely associated with a sensor port in the static factory method
 * <code>getSensor()</code>, which means that an attempt to get a sensor linked to a
 * certain port with a different sensor type will not succeed.
 * 
 * All sensors can be accessed for measuring values with the method
 * <code>getOutputValue()</code>. You may specify a period of time, expressed in
 * milliseconds, during which the sensor output values are integrated, with the method
 * <code>setIntegrationTime()</code>. This may be useful to filter erratic sensor output.
 * 
 * The velocity of the detected changes can be accessed by means of the method
 * <code>getChangeRate()</code>. Events are only reported for changes beyond the
 * resolution of the event filter, which can be set with <code>setEventFilter()</code>
 * and reset to its defaults with <code>resetEventFilter()</code>.
 * 
 * The sensor values are automatically updated by an internal sensor controller thread,
 * and events linked to changes of the sensor output are dispatched asynchronously.
 *
 * @see ESensorType
 * @see ESensorPort
 * @see CEventDispatcher
 * @see CEventDispatcher.IHandler
 *
 */


public class CSensor {

	/**
	 * Controller thread period in ms. With a sensor's update-period prolongation factor N, it is
	 * measured every N periods, e.g. N = 3 gives about 30 ms.
	 */
	private static final int UPDATE_PERIOD = 10; // milliseconds
	private static final int UPDATE_MIN_DELAY = 5; // milliseconds
	
	private static final int CONTROLLER_THREAD_PRIORITY = 7;
	
	// sensors are stored in volatile references, so that they can be consistently used from any thread
	private static final TVolatileRefArray<CSensor> sSensors = 
			new TVolatileRefArray<CSensor>(D.TOTAL_SENSOR_NUMBER, new CSensor[0]);

	private static CEventDispatcher sDispatcher = null;

	private static final IAdapterFactory sAdapterFactory = XAdapter.getFactory();
	/**
	 * Must follow sAdapterFactory, because the private constructor reads that field during static
	 * initialization.
	 */
	private static final CSensor sInvalidSensor = new CSensor(); // for invalid sensor type it returns default values.	
	private static final ITimerAdapter sTimer = sAdapterFactory.getTimerAdapter();
	
	private static class EventFilter {
		volatile float mResolutionValue = 1.0f; // minimal output value change causing an event
		volatile float mResolutionRate = 0.0f; // minimal output change rate change causing an event (value / sec), or zero for none
	}
	
	private ISensorAdapter mSensorAdapter;  // sensor adapter associated with this sensor or button

	private long mTime; // the last time when sensor data were updated, in milliseconds
	/**
	 * Starting at 0 makes the first update() measure at once, since the pre-decrement gives -1.
	 */
	private int mUpdateCount = 0; // countdown of update periods until the next measurement

	private final Object mInitializeMonitor = new Object(); // synchronize on initialization changes
	private volatile boolean mInitialized = false;
	private volatile int mIntegrationTime = 0;  // 0 means no integration
	private volatile float mIntegrationTimeSec = 0;  // always == 0 if mIntegrationTime == 0
	private volatile EventFilter mEventFilter = new EventFilter();
	private volatile EventFilter mNewEventFilter = new EventFilter();
	private float mMeasuredValue; // the most recent measured sensor output value	
	private float mIntegratedValue; // the most recent integrated sensor output value	
	private volatile float mOutputValue; // integration: 1-pole IIR filtered mIntegratedValue, converted to int if touch sensor
	private volatile float mChangeRate = 0;
	private volatile float mLastReportedOutputValue; // output of most recent event
	private volatile float mLastReportedChangeRate = 0; // change rate of most recent event
	private volatile CEventDispatcher.IHandler mHandler = null;
	private volatile CEventDispatcher.IHandler mNewHandler = null;
	
	private static class SensorThreadRunnable implements XTimedThread.IRunnable {		

		@Override
		public void init() {
		}

		@Override
		public void runTimed() {
			int i = 0;
			boolean first = true;
			for ( i=0; i<D.TOTAL_SENSOR_NUMBER; i++ ) {
				CSensor sensor = sSensors.get(i);
				if ( null!=sensor ) {
					// prepareSensorUpdates() is called once per period, through the first
					// registered sensor's adapter, before any sensor in this pass reads its value.
					if ( first ) {
						// prepare the updates of all sensors once per period
						sensor.mSensorAdapter.prepareSensorUpdates();
						first = false;
					}					
					sensor.update();
				}
			}
			// Notification is a second pass, so every event queued in one period carries values
			// from the same round of measurements. The dispatcher is then notified once, after all
			// events are queued.
			for ( i=0; i<D.TOTAL_SENSOR_NUMBER; i++ ) {
				CSensor sensor = sSensors.get(i);
				if ( null!=sensor ) {
					sensor.notifyHandlers();
				}
			}
			// Stays null until some sensor has called setEventHandler().
			if ( null!=sDispatcher ) {
				sDispatcher.notifyOnSensorUpdates();
			}
		}

		@Override
		public void terminate() {
		}

		@Override
		public void shutdown() {
		}
	}
	
	// A sensors controller thread object created to periodically update all sensor
	// values.
	
	private static final XTimedThread sThread = 
		new XTimedThread("Sensor Controller Thread", new SensorThreadRunnable());
	
	// Configures the controller thread, which depends on the session data reader,
	// and starts it in paused state.
	
	static {
		// The thread is paused before start(), so no update runs until startSession() or
		// resumeSession().
		sThread.addDependency(D.SESSION_DATA_READER_KEY, 3);
		sThread.setPriority(CONTROLLER_THREAD_PRIORITY);
		sThread.setDaemon(true);
		sThread.setTimeouts(UPDATE_PERIOD, UPDATE_MIN_DELAY, 10);
		sThread.pause();
		sThread.start();
	}
	
	/**
	 * Re-initializes the data of all sensors that have already been initialized.
	 */	
	public static synchronized void initSession() {
		// Sensors that have never been updated are skipped; they initialize themselves on their
		// first update().
		CSensor sensor = null;
		int i;
		for ( i=0; i<D.TOTAL_SENSOR_NUMBER; i++ ) {
			sensor = sSensors.get(i);
			if ( null!=sensor && sensor.mInitialized ) {
				sensor.initialize();
			}
		}
	}
	
	/**
	 * Call it to activate sensor updates.
	 * 
	 * @see #initSession()
	 */
	public static synchronized void startSession() {
		sThread.resume();
	}	

	/**
	 * Call it to suspend sensor updates. 
	 * 
	 * @see #startSession()
	 * @see #resumeSession()
	 * @see #stopSession()
	 */
	public static synchronized void pauseSession() {
		sThread.pause();
	}

	/**
	 * Call it to reactivate sensor updates.
	 * 
	 * @see #startSession()
	 * @see #pauseSession()
	 * @see #stopSession()
	 */
	public static synchronized void resumeSession() {
		sThread.resume();
	}
	
	/**
	 * Call it to suspend sensor updates, prior to terminating the controller thread. 
	 * 
	 * @see #startSession()
	 * @see #resumeSession()
	*/
	public static synchronized void stopSession() {
		sThread.pause();
	}
	
	
	/**
	 * Terminates the sensor controller thread.
	 *  
	 * @see #stopSession()
	 */
	public static synchronized void terminateSession() {
		sThread.terminate();
	}
	

	
	/**
	 * The dispatcher is created lazily and only here; sensors without a handler never cause one to
	 * exist.
	 */
	private static synchronized CEventDispatcher getDispatcher() {
		if ( null==sDispatcher ) {
			sDispatcher = CEventDispatcher.getDispatcher();
		}
		return sDispatcher;
	}
	

	/**
	 * Provides a sensor connected to the specified sensor port. Only if no sensor instance
	 * has already been created for the same port the new sensor
	 * will be configured according to the specified sensor type. Otherwise,
	 * the existing sensor instance will be returned if its type matches; if the type
	 * differs, an error message is printed and an invalid sensor is returned.
	 * <p>
	 * <b>Warning:</b> Be aware that the created sensor will be accessed by the internal
	 * sensor controller thread.
	 * 
	 * @see ESensorPort
	 * @see ESensorType
	 * 
	 * @param port the sensor port to which the sensor is connected.
	 * @param type the predefined sensor type. 
	 * @return the instance of <code>CSensor</code> for the port, or an invalid sensor.
	 */
	public static synchronized CSensor getSensor( ESensorPort port, ESensorType type ) {
		int i = port.ordinal();
		CSensor sensor = sSensors.get(i);
		if ( null==sensor ) {
			ISensorAdapter sensorAdapter = sAdapterFactory.getSensorAdapter(port, type);
			// An invalid sensor is not stored in sSensors. The controller thread never updates it,
			// and a later call for the same port asks the adapter factory again.
			if ( ESensorType.INVALID_SENSOR==sensorAdapter.getType() ) { 
				return sInvalidSensor; // return an invalid sensor, with default values and no measurement capabilities
			}
			sensor = new CSensor(sensorAdapter);			
			sSensors.set(i, sensor);
		} else if ( sensor.getType() != type ) {
			System.err.println("Error: Different sensor types assigned to the same sensor port.");
			return sInvalidSensor;
		}
		return sensor;
	}
	
	
	/**
	 * Provides access to a button of the brick as if it were a sensor.
	 * Only the first call of this method, with a specific button as an argument, will
	 * eventually create an instance which will be further updated by the 
	 * sensor controller thread. For further calls to this method, the existing instance
	 * will be returned.
	 * 
	 * <b>Warning:</b> Be aware that the created button-sensor will be accessed by the
	 * internal sensor controller thread.
	 * 
	 * @see EButtonType
	 * 
	 * @param button the button for which the sensor instance shall be returned.
	 * @return the corresponding instance of CSensor.
	 */
	public static synchronized CSensor getButton( EButtonType button ) {
		// Button slots follow the sensor-port slots in sSensors, e.g. the first button uses index
		// D.SENSOR_PORT_NUMBER.
		int i = D.SENSOR_PORT_NUMBER + button.ordinal();
		CSensor sensor = sSensors.get(i);
		if ( null==sensor ) {
			ISensorAdapter sensorAdapter = sAdapterFactory.getButtonAdapter(button);
			if ( ESensorType.INVALID_SENSOR==sensorAdapter.getType() ) { // unexpected situation!
				return sInvalidSensor; // return an invalid sensor, with default values and no measurement capabilities
			}
			sensor = new CSensor(sensorAdapter);
			sSensors.set(i, sensor);
		}
		return sensor;		
	}
	
	// constructor for the invalid sensor
	private CSensor() { 
		mSensorAdapter = sAdapterFactory.getInvalidSensorAdapter();
		// It is never updated, so it answers at once with the value of the adapters' invalid sensors.
		mOutputValue = -1;
		mInitialized = true;
	}
	
	private CSensor( ISensorAdapter validSensorAdapter ) {
		mSensorAdapter = validSensorAdapter;
	}
	
	// Called from initSession() and on the first update of the sensor
	
	private void initialize() {
		// Holding the monitor and calling notifyAll() releases any thread blocked in
		// getOutputValue() once the first values are set.
		synchronized ( mInitializeMonitor ) {
			mTime = (mInitialized ? 0 : sTimer.currentTimeMillis());
			if ( mInitialized ) { // a new session starts without integration; the first update keeps the program's setting
				mIntegrationTime = 0;
				mIntegrationTimeSec = 0;
			}
			// Value, integrated value, last reported value and zero rate all start from one
			// reading, so the first update and first event compare against it.
			mMeasuredValue = mSensorAdapter.getValue(); // initial sensor value
			mIntegratedValue = mMeasuredValue;
			mOutputValue = mMeasuredValue;
			mLastReportedOutputValue = mMeasuredValue;
			mChangeRate = 0;
			mInitialized = true;
			mInitializeMonitor.notifyAll();
		}
	}
	
	// Call this method from sensor controller thread to get a numeric (scaled) or boolean sensor value
	// Integrated sensor value and change rate are computed as averages.
	
	private void update() {
		if ( !mInitialized ) {
			initialize();
		}
		// Between measurements the previous value, rate and mTime are kept unchanged, so the next
		// time delay covers all skipped periods.
		if ( --mUpdateCount > 0 ) {
			return;
		}		
		mUpdateCount = mSensorAdapter.getUpdatePeriodProlongationFactor();
		
		// time delay between this and the last sensor update, in seconds:		
		long currentTimeMillis = sTimer.currentTimeMillis();
		// For example, 12 ms between measurements gives timeDelaySec = 0.012.
		float timeDelaySec = 0.001f * (float)(currentTimeMillis - mTime);
		mTime = currentTimeMillis;
		
		float lastMeasuredValue = mMeasuredValue;
		mMeasuredValue = mSensorAdapter.getValue();
		
		// integrate sensor value:
		if ( mIntegrationTime>0 ) { // use some sort of mobile average
			// One-pole low-pass filter. With an integration time of 90 ms and a 10 ms delay,
			// weight = 0.01 / (0.09 + 0.01) = 0.1 and alpha = 0.9. Longer gaps between
			// measurements give the new sample more weight.
			float weight = timeDelaySec / (mIntegrationTimeSec + timeDelaySec); // between 0 and 1, close to 0 if integTime high 
			float alpha = 1.0f - weight;
			float lastOutputValue = mOutputValue;
			mIntegratedValue = alpha * mIntegratedValue + weight * mMeasuredValue;
			// hystheresis for touch sensors:
			if ( isTouchSensorType() ) {
				// Touch output is only ever 0 or 1. Rounding switches at 0.5 of the integrated
				// value.
				mOutputValue = Math.round(mIntegratedValue);
				// Snapping the integrated value to the new output forces it to travel a full 0.5
				// back before the output can switch again. For example, after a switch to 1 it
				// restarts at 1.0, not at 0.5.
				if ( mOutputValue != lastOutputValue ) {
					// ugly workaround for very strong hystheresis, for buttons
					mIntegratedValue = mOutputValue; 
				}
				// compute rate with the final touch-sensor output value (none on a zero interval):
				if ( timeDelaySec>0 ) mChangeRate = alpha * mChangeRate + weight * (mOutputValue - lastOutputValue)/timeDelaySec;
			} else {
				mOutputValue = mIntegratedValue;
				// The rate uses raw consecutive measurements, smoothed with the same weight as the
				// value. A zero interval gives no rate.
				if ( timeDelaySec>0 ) mChangeRate = alpha * mChangeRate + weight * (mMeasuredValue - lastMeasuredValue)/timeDelaySec;
			}
		} else { // no integration
			mIntegratedValue = mMeasuredValue;
			mOutputValue = mMeasuredValue;
			// Plain difference quotient, e.g. 40 to 45 over 0.01 s gives 500 per second; none on a
			// zero interval, as on the first update.
			if ( timeDelaySec>0 ) mChangeRate = (mMeasuredValue - lastMeasuredValue)/timeDelaySec;
		}
	}
	
	private void notifyHandlers() {
		// This handler switch is the handshake that setEventHandler() waits on: copying
		// mNewHandler into mHandler tells it the switch is done.
		if ( mHandler != mNewHandler ) {
			// A new handler receives one event at once, with current values as both old and new,
			// so it starts from a known state. Setting null sends no event.
			if ( null != mNewHandler ) {
				// take the current output value and change rate to add after the new handler:
				mLastReportedOutputValue = mOutputValue;
				mLastReportedChangeRate = mChangeRate;
				// add the notification event to the event dispatcher
				sDispatcher.addEvent(mNewHandler, mSensorAdapter, mLastReportedOutputValue, mOutputValue, mLastReportedChangeRate, mChangeRate);
			}
			mHandler = mNewHandler;			
		} else if ( null!=mHandler ) { // same handler as before
			// Last reported values advance only when an event is sent, so slow drifts add up until
			// they pass the resolution.
			if ( changesExceedResolution() ) {
				// add the notification event to the event dispatcher
				sDispatcher.addEvent(mHandler, mSensorAdapter, mLastReportedOutputValue, mOutputValue, mLastReportedChangeRate, mChangeRate);
				// take the current output value and change rate to compare next time:
				mLastReportedOutputValue = mOutputValue;
				mLastReportedChangeRate = mChangeRate;
			}
		}
	}
	
	// Call this method from sensor controller thread to check current resolution (filter) criterias
	// The resolution criteria is based on change of output value
	
	private boolean changesExceedResolution() {
		// Both resolutions zero means an event on every update.
		if ( 0==mEventFilter.mResolutionRate && 0==mEventFilter.mResolutionValue ) {
			return true;
		}
		float deltaValue = Math.abs(mOutputValue - mLastReportedOutputValue);
		if ( 0 == mEventFilter.mResolutionRate ) { // mResolutionValue is not zero because of above "if",
			// event filter only based on value change
			return deltaValue >= mEventFilter.mResolutionValue;
		}
		float deltaRate = Math.abs(mChangeRate - mLastReportedChangeRate);
		if ( 0 == mEventFilter.mResolutionValue ) { // mResolutionRate is not zero because of above "if",
			// event filter only based on rate change
			return deltaRate >= mEventFilter.mResolutionRate;
		}
		// event filter based on a mixture of value and rate changes:
		return ( deltaValue >= mEventFilter.mResolutionValue || deltaRate >= mEventFilter.mResolutionRate );
	}	
	
	/**
	 * Returns the current sensor type.
	 * 
	 * @see ESensorType
	 */
	public ESensorType getType() {
		return mSensorAdapter.getType();
	}
	
	/**
	 * Returns true if this sensor instance is for a touch sensor.
	 */
	public boolean isTouchSensorType() {
		return ( mSensorAdapter.getType()==ESensorType.TOUCH_SENSOR );
	}
	
	/**
	 * Indicates whether this sensor instance is for a sensor associated with
	 * a light control.
	 * 
	 * @see #lightOn()
	 * @see #lightOff()
	 * 
	 * @return true if the sensor has lights and their state may be changed.
	 */
	public boolean hasLight() {
		return mSensorAdapter.hasLight();
	}
	
	/**
	 * Provides a means to turn on the light associated with the sensor. 
	 * <code>hasLight()</code> can be used to check whether it is possible to run this 
	 * method on the sensor.
	 * 
	 * @see #lightOff()
	 * @see #hasLight()
	 */
	public void lightOn() {
		mSensorAdapter.lightOn();
	}
	
	/**
	 * Provides a means to turn off the light associated with the sensor. 
	 * <code>hasLight()</code> can be used to check whether it is possible to run this 
	 * method on the sensor.
	 * 
	 * @see #lightOn()
	 * @see #hasLight()
	 */
	public void lightOff() {
		mSensorAdapter.lightOff();
	}
	
	/**
	 * Returns the current sensor output value, waiting for the sensor to be initialized
	 * first. If the integration time (set by default to 0 or by a previous call to
	 * <code>setIntegrationTime()</code>) is different than 0, the sensor value is
	 * integrated over that period of time.
	 * 
	 * Alternatively, one of the wait methods or the <em>sensor event dispatcher</em>
	 * mechanism, based on the event handler interface
	 * <code>CEventDispatcher.IHandler</code>, may be used.
	 * 
	 * @see #setIntegrationTime(int integrationTime)
	 * @see CEventDispatcher
	 * @see CEventDispatcher.IHandler
	 * 
	 * @return the actual sensor output.
	 */
	public float getOutputValue() {
		// Blocks until the controller thread's first update of this sensor. If interrupted, the
		// interrupt flag is restored and whatever value is present is returned.
		synchronized (mInitializeMonitor) {
			while ( !mInitialized ) {
				try {
					mInitializeMonitor.wait();
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					break;
				}
			}
		}
		return mOutputValue;
	}
	
	/**
	 * Returns the rate of change for the sensor output value. The rate is computed as
	 * the difference between the values of two consecutive measurements divided by the 
	 * delay time between them. If the integration time (set by default to 0 or by a 
	 * previous call to <code>setIntegrationTime()</code>) is different than 0, the 
	 * sensor rate is also integrated over that period of time.  
	 * 
	 * @see #setIntegrationTime(int integrationTime)
	 * @see CEventDispatcher
	 * @see CEventDispatcher.IHandler
	 * 
	 * @return the rate of change for the sensor output value:
	 * <i>d</i>(S)/<i>dt</i> = (S(<i>t</i> + &tau;) - S(<i>t</i>))/&tau;, 
	 * where
	 * S(<i>t</i>) is the output of the sensor at time <i>t</i> = T, and &tau; is the delay 
	 * time between the last two consecutive sensor measurements.
	 */
	public float getChangeRate() {
		return mChangeRate;
	}
	
	
	/**
	 * Returns the current integration time as set by default to 0 or by
	 * a previous call to <code>setIntegrationTime()</code>.
	 * 
	 * @see #setIntegrationTime(int integrationTime)
	 * 
	 * @return the integration time (delay) in milliseconds.
	 */
	public int getIntegrationTime() {
		return mIntegrationTime;
	}
	
	
	/**
	 * Returns the current minimum change of sensor output value
	 * that will trigger an event, or 0 if the value change is not filtered.
	 * 
	 * @see #resetEventFilter()
	 * @see #setEventFilter(float filterResolutionValue, float filterResolutionRate)
	 * 
	 * @return the minimum change of sensor output value.
	 */
	public float getEventFilterValue() {
		return mEventFilter.mResolutionValue;		
	}

	/**
	 * Returns the current minimum change of the sensor rate that
	 * will trigger an event, or 0 if the rate change is not filtered.
	 * 
	 * The rate resolution is 0 by default, or it can be set by a previous call to
	 * <code>setEventFilter()</code>.
	 * 
	 * @see #resetEventFilter()
	 * @see #setEventFilter(float filterResolutionValue, float filterResolutionRate)
	 * 
	 * @return the minimum sensor output rate change.
	 */
	public float getEventFilterRate() {
		return mEventFilter.mResolutionRate;		
	}	
	
	/**
	 * Sets the current integration time.
	 * Use zero to turn off integration of the sensor signal.
	 * 
	 * @see #getIntegrationTime()
	 * 
	 * @param integrationTime the integration time (delay) in milliseconds.
	 */
	public void setIntegrationTime( int integrationTime ) {
		// Zero or negative turns integration off. Both fields always change together, so update()
		// never divides by a zero-second time with integration on.
		if ( integrationTime>0 ) {
			mIntegrationTime = integrationTime;
			mIntegrationTimeSec = 0.001f * integrationTime;
		} else {
			mIntegrationTime = 0;
			mIntegrationTimeSec = 0;
		}		
	}
	
	/**
	 * Resets the event filter to its defaults: a value resolution of 1
	 * and no rate resolution.
	 * 
	 * @see #getEventFilterValue() 
	 * @see #getEventFilterRate()
	 * @see #setEventFilter(float filterResolutionValue, float filterResolutionRate)
	 */
	public void resetEventFilter() {
		setEventFilter( 1, 0 );
	}		
	
	/**
	 * Sets the filter for events, by specifying a minimum change of sensor output
	 * value and/or a minimum change of the sensor rate. If zero is used for both arguments,
	 * an event will be notified on every sensor update.
	 * 
	 * @see #resetEventFilter()
	 * 
	 * @param filterResolutionValue is the minimum value of change of sensor value
	 * that will trigger an event (default 1). If set to zero, the value change is not
	 * used for filtering. Negative values are treated as zero.
	 * @param filterResolutionRate is the minimum value of change of the sensor rate
	 * that will trigger an event (default 0). If set to zero, the rate change is not
	 * used for filtering. Negative values are treated as zero.
	 */	
	public synchronized void setEventFilter( float filterResolutionValue, float filterResolutionRate ) {
		// Negative arguments are stored as 0, which disables that criterion.
		mNewEventFilter.mResolutionValue = (filterResolutionValue>0 ? filterResolutionValue : 0); 
		mNewEventFilter.mResolutionRate = (filterResolutionRate>0 ? filterResolutionRate : 0);
		// Both fields are written into the spare object first, then published with a single
		// volatile assignment of mEventFilter.
		EventFilter aux = mEventFilter; // swap mNewEventFilter and mEventFilter:
		mEventFilter = mNewEventFilter;
		mNewEventFilter = aux;		
	}
	
	/**
	 * Sets a new handler object for sensor events. If a handler is already set, this
	 * method waits until the sensor controller thread has taken over the new handler.
	 * <p> 
	 * If called with <code>null</code> as an argument, the previous
	 * event handler will be removed.
	 * 
	 * @see org.jallelin.robot.core.CEventDispatcher.IHandler
	 * 
	 * @param handler The new object with a <code>handleEvent()</code> method 
	 * to be invoked after an event occurs. Some overflow of events can be handled via a
	 * call to the method <code>getAndResetOverflowFlag</code>.
	 */		
	public synchronized void setEventHandler( CEventDispatcher.IHandler handler ) {
		// Re-setting the current handler neither sends an initial event nor waits.
		if ( handler == mHandler || this == sInvalidSensor ) { // nothing to do, or no events for the invalid sensor
			return; 
		}
		getDispatcher(); // create dispatcher if not created yet
		mNewHandler = handler; // set new handler from here on, new events will be added after the last one with the current handler
		// The wait happens only when replacing an existing handler. It polls every 1 ms and ends
		// only after the controller thread's notifyHandlers() has taken over mNewHandler.
		if ( null != mHandler ) { // wait until the new handler has been copied into the current one
			while ( mNewHandler != mHandler ) {
				sTimer.msDelay(1); 
			}
		}
		sDispatcher.setEventHandler(mSensorAdapter, handler);
	}
	
	/**
	 * Checks if some events may have been lost due to overflow of the event-queue.
	 * If no event dispatcher exists yet, <code>false</code> will be returned.
	 * 
	 * @see org.jallelin.robot.core.CEventDispatcher.IHandler
	 * 
	 * @return whether some sensor events for this sensor have been lost due to
	 * overflow of the event queue.
	 */
	public boolean getAndResetOverflowFlag() {		
		// False when no handler was ever set on any sensor, since then no dispatcher exists.
		return ( null == sDispatcher || this == sInvalidSensor ? false : sDispatcher.getAndResetOverflowFlag(mSensorAdapter) );
	}	
	
	/**
	 * Blocks until sensor output value exceeds a certain threshold,
	 * but without using the event-handler dispatcher.
	 * 
	 * @param threshold the value that the sensor output must exceed
	 */
	public void waitUntilBeyondLimit( float threshold ) { // does not use handlers
		// Polls every 2 ms and does not wait for initialization. Equality with the threshold keeps
		// waiting.
		while ( threshold >= mOutputValue ) {
			sTimer.msDelay(2); 
		}
	}
	
	/**
	 * Waits until sensor value is below a certain threshold,
	 * but without using the event-handler dispatcher.
	 * 
	 * @param threshold the value that the sensor output must fall below
	 */
	public void waitUntilBelowLimit( float threshold ) {
		while ( threshold <= mOutputValue ) {
			sTimer.msDelay(2);
		}		
	}
	
	/**
	 * Waits until sensor output value exceeds a certain threshold,
	 * but without using the event-handler dispatcher.
	 * 
	 * @param threshold the value that the sensor output must exceed
	 * @param maxDelayMillis Maximum delay in milliseconds
	 * @return true if value exceeds threshold or false if timeout occurred
	 */
	public boolean waitUntilBeyondLimit( float threshold, int maxDelayMillis ) {
		// With maxDelayMillis of 0 or less, the condition is checked once and false is returned if
		// it does not hold yet.
		long maxtime = sTimer.currentTimeMillis() + maxDelayMillis;
		while ( threshold >= mOutputValue ) {
			if ( sTimer.currentTimeMillis() >= maxtime ) {
				return false;
			}
			sTimer.msDelay(2); 
		}
		return true;
	}
	
	/**
	 * Waits until sensor value is below a certain threshold,
	 * but without using the event-handler dispatcher.
	 * 
	 * @param threshold the value that the sensor output must fall below
	 * @param maxDelayMillis Maximum delay in milliseconds
	 * @return true if value is below threshold or false if timeout occurred
	 */
	public boolean waitUntilBelowLimit( float threshold, int maxDelayMillis ) {
		long maxtime = sTimer.currentTimeMillis() + maxDelayMillis;
		while ( threshold <= mOutputValue ) {
			if ( sTimer.currentTimeMillis() >= maxtime ) {
				return false;
			}
			sTimer.msDelay(2);
		}
		return true;	
	}	
		
	/**
	 * Checks if a button is pressed or a touch sensor is on.
	 * 
	 * @see EButtonType
	 * 
	 * @return true if sensor is pressed/on.
	 */
	public boolean isPressed() {
		// Any nonzero output counts as pressed. Like getOutputValue(), this blocks until the
		// sensor is initialized.
		return ( 0!=getOutputValue() );
	}
	

	/**
	 * Waits until a button is pressed, or until the
	 * touch sensor is on.
	 */
	public void waitUntilPressed() {
		// 0.5 is the midpoint between touch outputs 0 and 1, the same point where rounding
		// switches.
		waitUntilBeyondLimit ( 0.5f );
	}
	
	/**
	 * Waits until a button is not pressed, or until the
	 * touch sensor is off.
	 */
	public void waitUntilReleased() {
		waitUntilBelowLimit ( 0.5f );		
	}
	
	/**
	 * Waits until a button is pressed, or until the
	 * touch sensor is on. However, returns false if timeout occurs.
	 * @param maxDelayMillis Maximum delay in milliseconds
	 * @return true if button is pressed or false if timeout occurred
	 */
	public boolean waitUntilPressed( int maxDelayMillis ) {
		return waitUntilBeyondLimit ( 0.5f, maxDelayMillis );
	}
	
	/**
	 * Waits until a button is not pressed, or until the
	 * touch sensor is off. However, returns false if timeout occurs.
	 * @param maxDelayMillis Maximum delay in milliseconds
	 * @return true if button is released or false if timeout occurred
	 */
	public boolean waitUntilReleased( int maxDelayMillis ) {
		return waitUntilBelowLimit ( 0.5f, maxDelayMillis );
	}	
	
	/**
	 * Waits until a button press event occurs for a button,
	 * or until sensor output value exceeds a certain threshold.
	 */
	public void waitForPressEvent() { // using integration or sensor filters can behave unexpectedly, user required to check beforehand the value & rate 
		// A button already held at the call must be released first, so only a fresh press returns.
		waitUntilBelowLimit( 0.5f );
		waitUntilBeyondLimit( 0.5f );
	}
	
	/**
	 * Waits until a button release event occurs for a button,
	 * or until sensor output value goes under a certain threshold.
	 */
	public void waitForReleaseEvent() { // using integration or sensor filters can behave unexpectedly, user required to check beforehand the value & rate
		// A button already released at the call must be pressed first, so only a fresh release
		// returns.
		waitUntilBeyondLimit( 0.5f );
		waitUntilBelowLimit( 0.5f );
	}
	
	/**
	 * Waits until a button press event occurs for a button,
	 * or until sensor output value exceeds a certain threshold,
	 * or until timeout occurs (then <code>false</code> is returned).
	 * 
	 * @param maxDelayMillis Maximum delay in milliseconds
	 * @return true if button is pressed or false if timeout occurred
	 */
	public boolean waitForPressEvent( int maxDelayMillis ) {
		long currentTimeMillis = sTimer.currentTimeMillis();
		if ( !waitUntilBelowLimit( 0.5f, maxDelayMillis ) ) {
			return false;
		}
		// The second wait gets only the remaining time. If nothing is left, false is returned
		// without checking the press.
		maxDelayMillis -= (int)(sTimer.currentTimeMillis()-currentTimeMillis);
		return ( maxDelayMillis>0 ? waitUntilBeyondLimit( 0.5f, maxDelayMillis ) : false );
	}
	
	
	/**
	 * Waits until a button release event occurs for a button,
	 * or until sensor output value goes under a certain threshold,
	 * or until timeout occurs (then <code>false</code> is returned).
	 * 
	 * @param maxDelayMillis Maximum delay in milliseconds
	 * @return true if button is released or false if timeout occurred
	 */
	public boolean waitForReleaseEvent( int maxDelayMillis ) {
		long currentTimeMillis = sTimer.currentTimeMillis();
		if ( !waitUntilBeyondLimit( 0.5f, maxDelayMillis ) ) {
			return false;
		}
		// The second wait gets only the remaining time. If nothing is left, false is returned
		// without checking the release.
		maxDelayMillis -= (int)(sTimer.currentTimeMillis()-currentTimeMillis);
		return ( maxDelayMillis>0 ? waitUntilBelowLimit( 0.5f, maxDelayMillis ) : false );
	}
	
	
}
