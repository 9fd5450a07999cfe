package org.jallelin.robot.core;

import java.lang.reflect.Field;

import org.jallelin.robot.adapter.XAdapter;
import org.jallelin.robot.defs.EButtonType;
import org.jallelin.robot.defs.EMotorPort;
import org.jallelin.robot.defs.ESensorPort;
import org.jallelin.robot.defs.ESensorType;
import org.jallelin.robot.defs.IAdapterFactory;
import org.jallelin.robot.defs.IConsoleAdapter;
import org.jallelin.robot.defs.IDisplayAdapter;
import org.jallelin.robot.defs.IMotorAdapter;
import org.jallelin.robot.defs.IRobotAdapter;
import org.jallelin.robot.defs.ISensorAdapter;
import org.jallelin.robot.defs.ISessionAdapter;
import org.jallelin.robot.defs.ISoundAdapter;
import org.jallelin.robot.defs.ITimerAdapter;

/**
 * Test helper: a stand-in adapter factory for the core classes, on real time. Its motors turn by
 * the simulator's motor law from the power the controller gives them, its sensors read the values
 * a test sets. install() puts it in place of the simulator; the core binds to it for the JVM.
 */
public class XStandInFactory implements IAdapterFactory, IRobotAdapter, ITimerAdapter {

	/**
	 * Sets the field only when it is still null, so the first install wins for the whole JVM and
	 * later tests share its motors and sensors.
	 */
	public static XStandInFactory install() throws Exception {
		final Field f = XAdapter.class.getDeclaredField("sFactory");
		f.setAccessible(true);
		if (null == f.get(null)) {
			f.set(null, new XStandInFactory());
		}
		return (XStandInFactory) f.get(null);
	}

	/**
	 * Indexed by EMotorPort ordinal.
	 */
	public final Motor[] mMotors = { new Motor(), new Motor(), new Motor() };
	/**
	 * Slots 0 to 3 hold the sensor ports and 4 to 7 the buttons; each stays null until its adapter
	 * is asked for.
	 */
	public final Sensor[] mSensors = new Sensor[8];
	public final Sensor mInvalid = new Sensor(-1, ESensorType.INVALID_SENSOR);
	/**
	 * Written by the core through the robot adapter setters and read by tests.
	 */
	public volatile float mTrackWidth, mWheelDiameter;
	private final long mStart = System.nanoTime();
	/**
	 * The simulated time up to which the motors have been stepped; advance moves it toward
	 * System.nanoTime.
	 */
	private long mT = mStart;

	/** Turns the motors up to now in steps of 1 ms. */
	synchronized void advance() {
		// Steps in fixed 1 ms intervals until mT has caught up with now, so the result does not
		// depend on how often advance is called.
		for (final long now = System.nanoTime(); mT < now; mT += 1_000_000L) {
			for (Motor m : mMotors) {
				// The drive grows with the square of the power and keeps its sign; at power 100 it
				// is about 240.9.
				double dotv = 0.0240855 * m.mPower * m.mPower * Math.signum(m.mPower);
				// At rest the damping factor is 1 - 0.0145 * 5 = 0.9275, since 3.0461742 is five
				// times 0.60923484. At high speed it tends to 0.9855. A blocked motor always has
				// speed 0.
				final double v = m.mBlocked ? 0 : (m.mV + dotv * 1e-3) * (1.0 - 0.0145 * (3.0461742 + m.mV * m.mV) / (0.60923484 + m.mV * m.mV));
				// Trapezoidal step of 1 ms; the speed is in radians per second, so the result is
				// turned into degrees.
				m.mAngle += 0.5 * (v + m.mV) * 1e-3 * 180.0 / Math.PI;
				m.mV = v;
			}
		}
	}

	public class Motor implements IMotorAdapter {
		/**
		 * mNewPower holds the value set by setPower until commitAllPowerData copies it into
		 * mPower.
		 */
		public volatile double mAngle, mV, mPower, mNewPower;
		public volatile boolean mBlocked;
		public float getMaxSpeed() { return 800f; }
		public void startControl() { }
		/**
		 * Clears the staged power too, so a later commit cannot restart the motor.
		 */
		public void setToFloatMode() { mNewPower = mPower = 0; }
		public void setPower(float value) { mNewPower = value; }
		/**
		 * Steps the motor law first, so the count is current when it is read.
		 */
		public float getTachoCount() { advance(); return (float) mAngle; }
		public float[] getPIDParameters() { return new float[] { 6f, 0.04f, 22f, 2f, 0.04f, 8f }; }
		/**
		 * Ignores the factor, so counts here are never corrected.
		 */
		public void setTachoCountCorrectionFactor(float factor) { }
		public void freezeAllTachoCounts() { advance(); }
		public void releaseAllTachoCounts() { }
		/**
		 * Steps the motor law under the old powers, then switches every motor at once.
		 */
		public void commitAllPowerData() { advance(); for (Motor m : mMotors) m.mPower = m.mNewPower; }
	}

	public static class Sensor implements ISensorAdapter {
		final int mPort;
		final ESensorType mType;
		public volatile float mValue;
		public volatile boolean mLight;
		/**
		 * An invalid sensor, with a negative port, reads -1; every other sensor starts at 0.
		 */
		Sensor(int port, ESensorType type) { mPort = port; mType = type; mValue = port < 0 ? -1 : 0; }
		public int getPortID() { return mPort; }
		public ESensorType getType() { return mType; }
		public int getUpdatePeriodProlongationFactor() { return 1; }
		public float getValue() { return mValue; }
		public boolean hasLight() { return ESensorType.LIGHT_SENSOR == mType; }
		public void lightOn() { mLight = true; }
		public void lightOff() { mLight = false; }
		public void prepareSensorUpdates() { }
	}

	// IAdapterFactory: sound, display, console and session are the simulator's jobs, not the core's
	public IRobotAdapter getRobotAdapter() { return this; }
	public IMotorAdapter getMotorAdapter(EMotorPort motor) { return mMotors[motor.ordinal()]; }
	/**
	 * Each call makes a new Sensor and replaces the slot, so tests must read mSensors after the
	 * core asks for the adapter. INVALID_SENSOR always gets mInvalid.
	 */
	public synchronized ISensorAdapter getSensorAdapter(ESensorPort port, ESensorType type) {
		if (ESensorType.INVALID_SENSOR == type) return mInvalid;
		return mSensors[port.ordinal()] = new Sensor(port.ordinal(), type);
	}
	public synchronized ISensorAdapter getButtonAdapter(EButtonType button) {
		// The buttons take the slots after the four sensor ports.
		return mSensors[4 + button.ordinal()] = new Sensor(4 + button.ordinal(), ESensorType.TOUCH_SENSOR);
	}
	public ISensorAdapter getInvalidSensorAdapter() { return mInvalid; }
	/**
	 * The core does not use these adapters, so null is enough.
	 */
	public ISoundAdapter getSoundAdapter() { return null; }
	public IDisplayAdapter getDisplayAdapter() { return null; }
	public ITimerAdapter getTimerAdapter() { return this; }
	public IConsoleAdapter getConsoleAdapter() { return null; }
	public ISessionAdapter getSessionAdapter() { return null; }

	// IRobotAdapter
	public float getDefaultTrackWidth() { return 12f; }
	/**
	 * These defaults are not recorded here; the pilot setters below keep the values in use.
	 */
	public float getDefaultWheelDiameter() { return 5.6f; }
	public void setTrackWidth(float value) { mTrackWidth = value; }
	public void setWheelDiameter(float value) { mWheelDiameter = value; }
	public void setMotors(EMotorPort leftMotor, EMotorPort rightMotor) { }

	// ITimerAdapter
	public long currentTimeMillis() { return (System.nanoTime() - mStart) / 1_000_000L + 10_000L; } // like a brick's, not from 0
	public void msDelay(long milliseconds) {
		// An interrupt ends the delay early and sets the flag again for the caller.
		try { Thread.sleep(milliseconds); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
	}
}
