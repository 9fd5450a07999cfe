/*
 * Hands out reference-counted handles to the simulated robot's sensor and button ports, and keeps
 * each port's sensor object in step with the preferences. setSession must run first. It fills one
 * shared RefData per port (sensor ports at their ordinal, buttons after them), registers a
 * preferences listener and builds the shared invalid reference. The first internal or external
 * handle on a port adds a reference on its BSensor, and releasing the last one, from finalize,
 * drops it. External handles also decide which port leads a shared sensor, and each such change is
 * reported to IListener instances.
 */
package org.jallelin.robot.sim;

import java.util.LinkedList;
import java.util.concurrent.atomic.AtomicInteger;

import org.jallelin.robot.defs.D;
import org.jallelin.robot.defs.EButtonType;
import org.jallelin.robot.defs.ESensorPort;
import org.jallelin.robot.defs.ESensorType;
import org.jallelin.robot.util.TVolatileRefArray;

class XSensorRef implements ISensor {
	
	static public SensorProxy getSensorProxy() {
		return sSensorProxy;
	}
	
	static void setSession(XSession session) {
		// sRobot doubles as the once-only guard, so later sessions reuse the port data built for
		// the first one.
		if (null == sRobot) {
			sRobot = session.getRobot();
			XPreferences.Read prefs = XPreferences.getReadInstance();
			//
			// Create the reference data for all sensor ports, using the sensors configured in the preferences.
			//
			for (ESensorPort sensor : ESensorPort.values()) {
				final int portID = sensor.ordinal();
				sRefData[portID] = new RefData(portID, sRobot.getSensor(prefs.getSensorType(sensor), prefs.getSensorDirection(sensor)));
			}
			//
			// Create the reference data for all button ports.
			//
			for (EButtonType button : EButtonType.values()) {
				// Button slots follow the sensor slots, so button ordinal 1 lands at
				// SENSOR_PORT_NUMBER + 1.
				final int portID = button.ordinal() + D.SENSOR_PORT_NUMBER;
				sRefData[portID] = new RefData(portID, sRobot.getButton(button));
			}
			//
			// Listen to preferences changes. If the preferences change then there could occur changes in the
			// sensor ports as well.
			//
			XPreferences.addListener(new PrefsListener());
			//
			// Create the invalid reference, which is shared.
			//
			sInvalidRef = new XSensorRef();
		}
	}
	
	static XSensorRef getInvalidRef() {
		return sInvalidRef;
	}
	
	/**
	 * Internal handles never change the port's sensor type. They only keep the current sensor
	 * referenced.
	 */
	static synchronized XSensorRef getInternalRef(ESensorPort sensor) {
		return new XSensorRef(sensor.ordinal(), false);
	}
	
	static synchronized boolean hasExternalRefs(ESensorPort sensor) {
		return sRefData[sensor.ordinal()].hasExternalRefs();
	}
	
	/**
	 * Returns the shared invalid reference for INVALID_SENSOR, which is still null before
	 * setSession has run. Otherwise, the first external claim on a port may retype the port's
	 * sensor, and later claims must ask for that same type.
	 */
	static synchronized XSensorRef getExternalRef(ESensorPort sensor, ESensorType type) {
		if (ESensorType.INVALID_SENSOR == type) {
			return sInvalidRef;
		}

		final int portID = sensor.ordinal();
		final RefData rd = sRefData[portID];
		BSensor theSensor = rd.mSensor;

		if (rd.hasExternalRefs()) {
			//
			// There are already external references for the given sensor port.
			// Now, create and return another external reference.
			// The sensor type of the new reference must match the sensor type of the already existing
			// external references. If not, throw a runtime exception.
			//
			if (theSensor.getType() == type) {
				return new XSensorRef(portID, true);
			}
			else {
				throw new IllegalStateException("XSensorRef.getExternalRef" +
												" (internal error):" +
												" Different sensor types assigned to the same sensor port (" + sensor.toString() + ")."
												);
			}
		}
		else {
			//
			// There is no external reference yet for the given sensor port. The requested sensor type
			// might not match the actual sensor. We have to check this and change the sensor accordingly here,
			// before we create the reference.
			//
			if (theSensor.getType() != type) {
				System.out.println("Warning: Assigned sensor type does not fit to sensor settings.");
				//
				// The external sensor type does not match the internal sensor type.
				// Store the new type with its default direction and replace the sensor.
				//
				XPreferences.Write prefs = XPreferences.getWriteInstance();
				ESensorDirection dir = BSensor.getDefaultSensorDirection(type);
				prefs.setSensorType(sensor, type);
				prefs.setSensorDirection(sensor, dir);
				prefs.store();
				rd.replaceSensor(sRobot.getSensor(type, dir));
			}
			
			final XSensorRef ref = new XSensorRef(portID, true);
			//
			// Inform listeners of changed sensor configuration.
			//
			sendSensorRefChanged(sensor);
			
			return ref;
		}
	}
	
	/**
	 * Buttons have no type check: every call adds another external handle on the button's slot.
	 */
	static synchronized XSensorRef getExternalRef(EButtonType button) {
		final int portID = button.ordinal() + D.SENSOR_PORT_NUMBER;
		return new XSensorRef(portID, true);
	}

	static public synchronized void addListener(IListener listener) {
		// Duplicates are ignored, so each listener is notified once per change.
		if (!sListeners.contains(listener)) {
			sListeners.add(listener);
		}
	}
	
	static public synchronized  boolean removeListener(IListener listener) {
		return sListeners.remove(listener);
	}
	
	static public synchronized void removeAllListeners() {
		sListeners.clear();
	}
	
	private static synchronized void sendSensorRefChanged(ESensorPort sensor) {
		for (IListener listener : sListeners) {
			listener.sensorRefChanged(sensor);
		}
	}
	
	/**
	 * The invalid reference gets its own RefData with port -1 that is not stored in sRefData, and
	 * its counts are never raised.
	 */
	private XSensorRef() {
		mIsExternal = false;
		mData = new RefData(-1, sRobot.getSensor(ESensorType.INVALID_SENSOR, ESensorDirection.NONE));
	}
	
	/**
	 * The static synchronized factories are the only callers, so the count increments run under
	 * the class lock. Releases take that lock explicitly.
	 */
	private XSensorRef(int portID, boolean external) {
		mIsExternal = external;
		mData = sRefData[portID];
		if (mIsExternal) {
			mData.addExternalRef();
		}
		else {
			mData.addInternalRef();
		}
	}
	
	boolean sensorHasExternalRefs() {
		return mData.hasExternalRefs();
	}
	
	/**
	 * mIsReleased keeps a handle from lowering its port's count more than once.
	 */
	private void release() {
		if (!mIsReleased) {
			if (mIsExternal) {
				mData.releaseExternalRef();
			}
			else {
				mData.releaseInternalRef();
			}
			mIsReleased = true;
		}
	}
	
	@Override
	protected void finalize() throws Throwable {
		release();
		super.finalize();
	}

	boolean isInvalid() {
		return mData.mSensor.getType() == ESensorType.INVALID_SENSOR;
	}
	
	boolean isInternal() {
		// The invalid reference is neither internal nor external.
		return !mIsExternal && mData.mSensor.getType() != ESensorType.INVALID_SENSOR;
	}
	
	boolean isExternal() {
		return mIsExternal;
	}
	
	/**
	 * When several external ports hold the same light sensor object, only the leading port's
	 * handles report as displayed. Internal handles and other sensor types always do, unless
	 * invalid.
	 */
	boolean isDisplayed() {
		BSensor s = mData.mSensor;
		return !isInvalid() && (!mIsExternal || s.getType() != ESensorType.LIGHT_SENSOR || mData == s.getLeadingRefData());
	}
	
	void changeDirection(ESensorDirection dir) {
		mData.changeSensorDirection(dir);
	}
	
	@Override
	public int getPortID() {
		return mData.mPortID;
	}

	@Override
	public ESensorType getType() {
		return mData.mSensor.getType();
	}

	@Override
	public ESensorDirection getDirection() {
		return mData.mSensor.getDirection();
	}

	@Override
	public float getValue() {
		// The handle itself is passed, so the sensor knows which reference asks for the value.
		return mData.mSensor.getValue(this);
	}

	@Override
	public boolean hasLight() {
		return mData.mSensor.hasLight();
	}
	
	@Override
	public boolean lightIsOn() {
		return mData.mLightIsOn;
	}

	@Override
	public void lightOn() {
		// Requests on sensors without a light are ignored. Switching off is always accepted.
		if (mData.mSensor.hasLight()) {
			mData.mLightIsOn = true;
		}
	}

	@Override
	public void lightOff() {
		mData.mLightIsOn = false;
	}

	@Override
	public int getUpdatePeriodProlongationFactor() {
		return mData.mSensor.getUpdatePeriodProlongationFactor();
	}

	@Override
	public void prepareSensorUpdates() {
	}

	static final private LinkedList<IListener> sListeners = new LinkedList<IListener>();
	static public interface IListener {
		public void sensorRefChanged(ESensorPort port);
	}
	
	static final private RefData[] sRefData = new RefData[D.TOTAL_SENSOR_NUMBER];

	/**
	 * One instance per port, shared by every handle on that port. The two counts decide when the
	 * BSensor gets or loses this port's single reference of each kind.
	 */
	static class RefData {
		
		private RefData(int portID) {
			mPortID = portID;
			mSensor = null;
		}
		
		private RefData(int portID, BSensor sensor) {
			mPortID = portID;
			mSensor = sensor;
		}
		
		boolean lightIsOn() {
			return mLightIsOn;
		}
		
		private final int mPortID;
		private final AtomicInteger mIntRefCount = new AtomicInteger();
		private final AtomicInteger mExtRefCount = new AtomicInteger();
		private volatile BSensor mSensor;
		private volatile boolean mLightIsOn = false;
		
		private boolean hasInternalRefs() {
			return mIntRefCount.get() > 0;
		}
		
		private void addInternalRef() {
			// getAndIncrement returns the old value, so only the step from 0 to 1 adds a sensor
			// reference.
			if (0 == mIntRefCount.getAndIncrement()) {
				mSensor.addRef();
			}
		}
		
		private void releaseInternalRef() {
			synchronized(XSensorRef.class) {
			if (0 == mIntRefCount.decrementAndGet()) {
				mSensor.releaseRef();
			}
			}
		}
		
		private boolean hasExternalRefs() {
			return mExtRefCount.get() > 0;
		}
		
		/**
		 * The first external handle on a port also makes this port the sensor's leader when none
		 * is set.
		 */
		private void addExternalRef() {
			if (0 == mExtRefCount.getAndIncrement()) {
				mSensor.addRef();
				if (null == mSensor.getLeadingRefData()) {
					mSensor.setLeadingRefData(this);
				}
			}
		}
		
		private void releaseExternalRef() {
			synchronized(XSensorRef.class) {
			// When the last external handle goes and this port led the sensor, leadership passes
			// to the lowest-ordinal other sensor port with external handles on the same sensor
			// object, and that port is notified. Button slots are not searched.
			if (0 == mExtRefCount.decrementAndGet()) {
				mSensor.releaseRef();
				if (mSensor.getLeadingRefData() == this) {
					mSensor.setLeadingRefData(null);
					if (mSensor.isReferenced()) {
						for (ESensorPort sensor : ESensorPort.values()) {
							RefData rd = sRefData[sensor.ordinal()]; 
							if (this != rd && rd.hasExternalRefs() && rd.mSensor == mSensor) {
								mSensor.setLeadingRefData(rd);
								sendSensorRefChanged(sensor);
								break;
							}
						}
					}
				}
				sendSensorRefChanged(ESensorPort.values()[mPortID]);
			}
			}
		}
		
		/**
		 * Moves up to two references from the old sensor to the new one, one per non-zero count. A
		 * port with internal and external handles releases the old sensor twice and adds the new
		 * one twice. Leadership of the old sensor is handed on the same way as in
		 * releaseExternalRef.
		 */
		private void replaceSensor(BSensor sensor) {
			synchronized(XSensorRef.class) {
				// Replacing with the identical object would release and re-add references, and
				// would send a needless notification.
				if (mSensor == sensor) {
					return;
				}
				if (hasInternalRefs()) {
					mSensor.releaseRef();
					sensor.addRef();
				}
				if (hasExternalRefs()) {
					mSensor.releaseRef();
					sensor.addRef();
				}
				if (hasExternalRefs() && null == sensor.getLeadingRefData()) {
					sensor.setLeadingRefData(this);
				}
				if (mSensor.getLeadingRefData() == this) {
					mSensor.setLeadingRefData(null);
					if (mSensor.isReferenced()) {
						for (ESensorPort sensor2 : ESensorPort.values()) {
							RefData rd = sRefData[sensor2.ordinal()]; 
							if (this != rd && rd.hasExternalRefs() && rd.mSensor == mSensor) {
								mSensor.setLeadingRefData(rd);
								sendSensorRefChanged(sensor2);
								break;
							}
						}
					}
				}
				mSensor = sensor;
				sendSensorRefChanged(ESensorPort.values()[mPortID]);
			}
		}
		
		private void changeSensorDirection(ESensorDirection dir) {
			synchronized(XSensorRef.class) {
				if (mSensor.getDirection() == dir) {
					return;
				}
				// Only sensor ports change direction. Buttons and the invalid data at -1 are left
				// alone.
				if (mPortID < 0 || mPortID >= D.SENSOR_PORT_NUMBER) {
					return;
				}
				replaceSensor(sRobot.getSensor(mSensor.getType(), dir));
			}
		}
	}
	
	static private class PrefsListener implements XPreferences.IListener {

		@Override
		public void preferencesChanged(XPreferences.Read prefs) {
			synchronized(XSensorRef.class) {
				for (ESensorPort sensor : ESensorPort.values()) {
					final int portID = sensor.ordinal();
					final RefData rd = sRefData[portID];
					final BSensor cur = rd.mSensor;
					final ESensorType newType = prefs.getSensorType(sensor);
					final ESensorDirection newDir = prefs.getSensorDirection(sensor);
					// Ports with external handles keep their current type, and their direction
					// too, when the preferences name another type.
					if (cur.getType() != newType) {
						if (!rd.hasExternalRefs()) {
							rd.replaceSensor(sRobot.getSensor(newType, newDir));
						}
					}
					else if (cur.getDirection() != prefs.getSensorDirection(sensor)) {
						rd.changeSensorDirection(newDir);
					}
				}
			}
		}
	}

	/**
	 * Works with plain integer ports and type ordinals, and caches at most one external handle per
	 * port. Callers must pass in-range values, or the enum lookups throw.
	 */
	static public class SensorProxy {
		
		private SensorProxy() {
			mSensors = new TVolatileRefArray<XSensorRef>(D.TOTAL_SENSOR_NUMBER,
														 new XSensorRef[0]
														 );
		}
		
		private TVolatileRefArray<XSensorRef> mSensors;
		
		public XSensorInfo registerSensor(int port, int type) {
			XSensorRef sensorRef = mSensors.get(port);
			if (null == sensorRef) {
				sensorRef = getExternalRef(ESensorPort.values()[port], ESensorType.values()[type]);
				// Null only comes back for INVALID_SENSOR before setSession has created the shared
				// invalid reference.
				if (null == sensorRef) {
					return null;
				}
				mSensors.set(port, sensorRef);
			}
			else if (sensorRef.getType().ordinal() != type) {
				return null;
			}
			return new XSensorInfo(port,
								   type,
								   sensorRef.getUpdatePeriodProlongationFactor(),
								   sensorRef.hasLight()
								   );
		}
		
		public XSensorInfo registerButton(int button) {
			final int port = D.SENSOR_PORT_NUMBER + button;
			XSensorRef sensorRef = mSensors.get(port);
			if (null == sensorRef) {
				sensorRef = getExternalRef(EButtonType.values()[button]);
				if (null == sensorRef) {
					return null;
				}
				mSensors.set(port, sensorRef);
			}
			return new XSensorInfo(port,
								   ESensorType.TOUCH_SENSOR.ordinal(),
								   sensorRef.getUpdatePeriodProlongationFactor(),
								   sensorRef.hasLight()
								   );
		}
		
		public void switchLightOn(int port) {
			XSensorRef sensorRef = mSensors.get(port);
			if (null != sensorRef) {
				sensorRef.lightOn();
			}
		}

		public void switchLightOff(int port) {
			XSensorRef sensorRef = mSensors.get(port);
			if (null != sensorRef) {
				sensorRef.lightOff();
			}
		}

		public float[] getMeasuredValues() {
			float[] values = new float[D.TOTAL_SENSOR_NUMBER];
			for (int i = 0; i < D.TOTAL_SENSOR_NUMBER; i++) {
				XSensorRef sensorRef = mSensors.get(i);
				// Ports that were never registered read as 0.
				values[i] = null != sensorRef ? sensorRef.getValue() : 0.0F; 
			}
			return values;
		}
	}
	
	static private SensorProxy sSensorProxy = new SensorProxy();
	static private XSensorRef sInvalidRef = null;
	static private XRobot sRobot = null;
	
	volatile private boolean mIsReleased = false;
	final private boolean mIsExternal;
	final private RefData mData;
}
