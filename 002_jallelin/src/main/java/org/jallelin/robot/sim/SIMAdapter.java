/*
 * Connects robot code to a simulation through one singleton that is both the adapter factory and
 * the timer, display, sound, console, robot and session adapter, forwarding each call with its
 * session identifier to an ISimulation that lives in this JVM or is reached through a proxy to a
 * child JVM. initialize must run first: it sets the session identifier, may launch the simulation
 * process, builds the motor adapters and starts a timed reader thread that polls session data. In
 * NORMAL or TEST mode it blocks the robot thread until the reader first releases it. On each poll
 * the reader walks the local session state machine step by step towards the state the simulation
 * reports, calling the robot-session methods that reset buffers, set the pausing flag and suspend
 * or resume the robot thread. Robot time comes from the time the simulation reports and stands
 * still while pausing, and the sensor, tacho and power arrays are shared by all adapters and
 * exchanged in bulk.
 */
package org.jallelin.robot.sim;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicLong;

import org.jallelin.pc.defs.SIMDefs;
import org.jallelin.robot.core.CSessionManager;
import org.jallelin.robot.defs.D;
import org.jallelin.robot.defs.EButtonType;
import org.jallelin.robot.defs.EMotorPort;
import org.jallelin.robot.defs.ESensorPort;
import org.jallelin.robot.defs.ESensorType;
import org.jallelin.robot.defs.ESimulationMode;
import org.jallelin.robot.defs.ESound;
import org.jallelin.robot.defs.IAdapterFactory;
import org.jallelin.robot.defs.IConsoleAdapter;
import org.jallelin.robot.defs.IDisplayAdapter;
import org.jallelin.robot.defs.IMotorAdapter;
import org.jallelin.robot.defs.IRobotAdapter;
import org.jallelin.robot.defs.ISensorAdapter;
import org.jallelin.robot.defs.ISessionAdapter;
import org.jallelin.robot.defs.ISoundAdapter;
import org.jallelin.robot.defs.ITimerAdapter;
import org.jallelin.robot.util.XTimedThread;

/**
 * This implementation of adapters runs the robot code against the simulation, either
 * within the same process or through a proxy to a separately started simulation process.
 * <p>
 * The robot time is kept separate from the system time: it only advances while the
 * session is running and is derived from the robot time reported by the simulation.
 * Sensor values, tacho counts and the session state are read periodically by a
 * session data reader thread, which also advances the robot session to the state
 * reported by the simulation.
 */
public class SIMAdapter implements IAdapterFactory, ITimerAdapter, IDisplayAdapter,
		ISoundAdapter, IConsoleAdapter, IRobotAdapter, ISessionAdapter {
	/**
	 * Nanoseconds per millisecond, used for every conversion between robot milliseconds and
	 * nanoseconds.
	 */
	private static final long	MILLION = 1_000_000;
	/**
	 * Passed, with the next constant, as the first two timeouts of the reader thread's
	 * setTimeouts.
	 */
	private static final int	UPDATE_PERIOD = 2;
	private static final int	UPDATE_MIN_DELAY = 1;

	static {
		// Runs once when the class loads, so Env.init already sees the robot context before any
		// Env flag is read here.
		EnvInit.CONTEXT = EContext.ROBOT;
		Env.init();
	}

	//** Private static fields
	/** Defines the simulation mode to be applied */
	private static ESimulationMode	sSimulationMode = ESimulationMode.TEST;
	/** SIM adapter singleton */
	private static SIMAdapter		sSIMAdapter = null;

	//** Private instance fields
	/** Robot code execution thread */
	private final Thread		mRobotThread = Thread.currentThread();

	/** Session state monitor */
	private final Object				mSessionStateMonitor = new Object();
	/**
	 * The robot thread waits on this in initialize, and resumeRobotThread notifies it.
	 */
	private final Object				mRobotThreadMonitor = new Object();
	/**
	 * Read once from the simulation in initialize; when false, suspendRobotThread and the resume
	 * branch do nothing, and only the initial wait holds the robot thread.
	 */
	private boolean						mSuspendRobotThreadIsEnabled;
	/**
	 * True only while the robot thread is parked in initialize; resumeRobotThread uses it to
	 * choose notify over Thread.resume and clears it after the first release.
	 */
	private volatile boolean			mRobotThreadIsWaiting = false;

	/** Session identifier */
	private int					mSessionID;

	/** Simulation object (which itself can be a proxy of a simulation running in another process) */
	private ISimulation			mSimulation = null;
	/**
	 * Set only when this JVM is the master and starts the simulation as a child process; shutdown
	 * waits for it to exit.
	 */
	private Process				mSimulationProcess = null;
	/** Session data reader */
	private SessionDataReader	mSessionDataReader;
	private XTimedThread		mSessionDataReaderThread = null;

	/**
	 * Robot time in nanoseconds. It only grows through the compare-and-set loop in nanoTimeRobot,
	 * and initRobotSession resets it to 0.
	 */
	private final AtomicLong	mTRobot = new AtomicLong(0);
	/**
	 * Starts true, so robot time stays frozen until startRobotSession clears it.
	 */
	private volatile boolean	mPausing = true;
	/** Session data */
	private volatile SessionData	mSessionData = new SessionData();
	/** Current known session state */
	private ESessionState		mCurrentState = ESessionState.NEW;

	/** Invalid sensor adapter */
	private final SensorAdapter	mInvalidSensorAdapter = new SensorAdapter(new XSensorInfo(-1, ESensorType.INVALID_SENSOR.ordinal(), 1, false));
	/** Sensor port mapping, first {@link D#SENSOR_PORT_NUMBER} elements are real sensor adapters, and the following elements refer to the buttons */
	private SensorAdapter[]		mSensors = new SensorAdapter[D.TOTAL_SENSOR_NUMBER];
	/**
	 * Indexed by sensor port identifier and replaced as a whole array by prepareSensorUpdates.
	 */
	private float[]				mSensorValues = new float[D.TOTAL_SENSOR_NUMBER];
	/** Motor port mapping */
	private MotorAdapter[]		mMotors = new MotorAdapter[D.MOTOR_PORT_NUMBER];
	/**
	 * Replaced as a whole array by freezeAllTachoCounts, so every motor reads the same snapshot.
	 */
	private float[]				mTachoCounts = new float[D.MOTOR_PORT_NUMBER];
	/**
	 * Filled by setPower and sent to the simulation all together by commitAllPowerData.
	 */
	private float[]				mPowerValues = new float[D.MOTOR_PORT_NUMBER];

	/**
	 * The mode changes only before the singleton exists and only in the master, and NORMAL is
	 * stored as TEST. For example, passing NORMAL before getSIMAdapter stores and returns TEST,
	 * while any call made later returns the mode already in effect. Both methods synchronize on
	 * the class, so the mode cannot change while the singleton is being created.
	 */
	public synchronized static ESimulationMode setSimulationMode(final ESimulationMode pSimulationMode) {
		if (null == sSIMAdapter && Env.ROBOT_IS_MASTER) {
			sSimulationMode = ESimulationMode.NORMAL != pSimulationMode
					? pSimulationMode
					: ESimulationMode.TEST;
		}
		return sSimulationMode;
	}

	public synchronized static SIMAdapter getSIMAdapter() {
		if (null == sSIMAdapter) {
			sSIMAdapter = new SIMAdapter();
		}
		return sSIMAdapter;
	}

	/**
	 * Field initializers run here, so mRobotThread is whichever thread first calls getSIMAdapter;
	 * that thread is the one later suspended, resumed and joined.
	 */
	private SIMAdapter() {
		super();
	}

	public void initialize() {
		if (Env.ROBOT_IS_MASTER) {
			mSessionID = 0;
		} else {
			// Outside the master, the session identifier must come from a system property; a
			// missing value or one that is not an integer raises InternalError.
			final String lProp = System.getProperty(SIMDefs.KEY_SIM_SESSION_ID);
			if (null == lProp) {
				throw new InternalError("Internal error in org.jallelin.robot.sim.SIMAdapter: Session identifier undefined.");
			}
			try {
				mSessionID = Integer.parseInt(lProp);
			} catch (NumberFormatException ignored) {
				throw new InternalError("Internal error in org.jallelin.robot.sim.SIMAdapter: Session identifier not properly defined.");
			}
		}

		if (Env.ROBOT_IS_MASTER) {
			if (Env.ROBOT_RUNS_IN_SEPARATE_PROCESS) {
				// Launches a Java executable from the current java.home with the current
				// classpath, running XSimulation and passing the uuid, the mode ordinal and the
				// RMI port as system properties.
				final String javaExecPath = System.getProperty("java.home")
					+ (Env.WINDOWS ? "\\bin\\java.exe" : "/bin/java");
				final ArrayList<String> lArgs = new ArrayList<String>();
				// ProcessBuilder keeps this list rather than copying it, so the arguments added
				// below are still part of the command when start runs.
				final ProcessBuilder pb = new ProcessBuilder(lArgs);
				pb.redirectOutput(ProcessBuilder.Redirect.INHERIT);
				pb.redirectError(ProcessBuilder.Redirect.INHERIT);
				lArgs.add(javaExecPath);
				lArgs.add("-Dorg.jallelin.sim.uuid=" + Env.SIM_UUID);
				lArgs.add("-Dorg.jallelin.sim.mode=" + sSimulationMode.ordinal());
				lArgs.add("-Dorg.jallelin.rmi.port=" + Env.RMI_PORT);
				lArgs.add("-cp");
				lArgs.add(System.getProperty("java.class.path"));
				lArgs.add("org.jallelin.robot.sim.XSimulation");
				try {
					mSimulationProcess = pb.start();
				} catch (final IOException ignored) {
					throw new InternalError("SIMAdapter.initianlize: Failed to start simulation process. Simulation tool needs to be in the classpath of the current process.");
				}
			} else {
				// In-process case: the mode is handed to the simulation directly instead of
				// through a property.
				XSimulation.setMode(sSimulationMode);
			}
		}

		//** Set up the simulation (a proxy if required) and the motor adapters
		if (Env.ROBOT_RUNS_IN_SEPARATE_PROCESS) {
			// Both the master that launched the child and a robot running as a separate process
			// talk through the proxy.
			mSimulation = new XSimulationProxy();
		} else {
			mSimulation = XSimulation.getSimulation();
		}
		for (int i = 0; i < D.MOTOR_PORT_NUMBER; ++i) {
			mMotors[i] = new MotorAdapter(i);
		}

		mSuspendRobotThreadIsEnabled = mSimulation.sessionSuspendRobotThreadIsEnabled(mSessionID);

		//** Set up automatic data update (including session states)
		mSessionDataReader = new SessionDataReader();
		mSessionDataReaderThread = new XTimedThread("Session data reader thread", mSessionDataReader);
		// Priority 9 is one below Thread.MAX_PRIORITY, so polling is favoured over normal threads.
		mSessionDataReaderThread.setPriority(9);
		mSessionDataReaderThread.setTimeouts(UPDATE_PERIOD, UPDATE_MIN_DELAY, 0);
		// Daemon, so the reader alone does not keep the JVM alive.
		mSessionDataReaderThread.setDaemon(true);
		//** Start session data reader thread and suspend the robot thread until the simulation tool starts
		final boolean lWaitForStart = ESimulationMode.NORMAL == sSimulationMode || ESimulationMode.TEST == sSimulationMode;
		if (lWaitForStart) {
			// The monitor is held while the reader starts, so its notify in resumeRobotThread
			// cannot run before wait releases the monitor, and the wake-up is not lost.
			synchronized (mRobotThreadMonitor) {
				mRobotThreadIsWaiting = true;
				mSessionDataReaderThread.start();
				try {
					mRobotThreadMonitor.wait();		// Released by the session data reader when the session starts running
				} catch (InterruptedException e) {
				}
			}
		} else {
			mSessionDataReaderThread.start();
		}
		
		//** Report the end of the robot execution once the robot thread terminates
		if (Env.ROBOT_IS_MASTER && Env.ROBOT_RUNS_IN_SEPARATE_PROCESS) {
			// A helper thread waits for the robot thread to end and then tells the simulation that
			// robot execution ended.
			new Thread() {
					@Override public void run() {
						try {
							mRobotThread.join();
						} catch (InterruptedException e) {
						}
						mSimulation.sessionRobotExecutionEnded(mSessionID);
					}
				}.start();
		}
	}

	public void shutdown() {
		// Re-entry guard: proceedToState sets TERMINATING before it calls shutdown in the
		// separate-process case, so that nested call skips this step.
		if (ESessionState.TERMINATING != mCurrentState) {	// Session has not been terminated yet
			synchronized (mSessionStateMonitor) {
				mSessionDataReader.proceedToState(ESessionState.TERMINATING);
			}
		}

		// Only the proxy has a connection to close, and only the master owns a child process to
		// wait for.
		if (mSimulation instanceof XSimulationProxy) {
			((XSimulationProxy) mSimulation).shutdownConnection();
			if (Env.ROBOT_IS_MASTER) {
				try {
					mSimulationProcess.waitFor();
				} catch (final InterruptedException ignored) {
				}
			}
		}
	}

	@Override
	protected void finalize() throws Throwable {
		if (null != mSimulation) {
			mSimulation = null;
		}
		super.finalize();
	}

	//** Private instance methods for general infrastructure

	//** Private: Processes
	private void suspendRobotThread() {
		// Suspends the captured robot thread; the caller may be the reader thread.
		if (mSuspendRobotThreadIsEnabled) {
			mRobotThread.suspend();
		}
	}
	
	/**
	 * The first release goes to the thread parked in initialize, and every later one resumes a
	 * suspended thread when suspension is enabled.
	 */
	private void resumeRobotThread() {
		synchronized (mRobotThreadMonitor) {
			if (mRobotThreadIsWaiting) {
				mRobotThreadMonitor.notifyAll();
				mRobotThreadIsWaiting = false;
			} else if (mSuspendRobotThreadIsEnabled) {
				mRobotThread.resume();
			}
		}
	}

	//** Adapter subfactory methods

	public IMotorAdapter getMotorAdapter(final EMotorPort pEMotorPort) {
		// Indexed by the port ordinal; the array is filled in initialize, so entries are null
		// before that.
		return mMotors[pEMotorPort.ordinal()];
	}

	/**
	 * Each port keeps the first adapter registered on it. A later request with the same type gets
	 * that adapter, and one with another type gets null: a port first registered as one type and
	 * then asked for another returns null. An unregistered port is registered with the simulation,
	 * and a null answer raises IllegalStateException.
	 */
	public ISensorAdapter getSensorAdapter(final ESensorPort pESensorPort, final ESensorType pESensorType) {
		final int lSensorPortID = pESensorPort.ordinal();
		final int lSensorTypeID = pESensorType.ordinal();
		final SensorAdapter lSensorAdapterExisting = mSensors[lSensorPortID];
		if (null != lSensorAdapterExisting) {
			return lSensorAdapterExisting.mInfo.mSensorTypeID == lSensorTypeID ? lSensorAdapterExisting : null;
		} else {
			SensorAdapter lSensorAdapterNew = null;
			final XSensorInfo lInfo = mSimulation.sensorRegisterSensor(mSessionID, lSensorPortID, lSensorTypeID);
			if (null != lInfo) {
				lSensorAdapterNew = new SensorAdapter(lInfo);
					mSensors[lSensorPortID] = lSensorAdapterNew;
			} else {
				throw new IllegalStateException("SIMAdapter: Different sensors assigned to the same sensor port. Check robot implementation.");
			}
			return lSensorAdapterNew;
		}
	}

	public ISensorAdapter getButtonAdapter(final EButtonType pEButtonType) {
		final int		lButtonID = pEButtonType.ordinal();
		// Buttons follow the real ports in the same array, so button ordinal 1 lands at index
		// D.SENSOR_PORT_NUMBER + 1.
		final int		lSensorPortID = D.SENSOR_PORT_NUMBER + lButtonID;
		final SensorAdapter lSensorAdapterExisting = mSensors[lSensorPortID];
		if (null != lSensorAdapterExisting) {
			return lSensorAdapterExisting;
		} else {
			SensorAdapter lSensorAdapterNew = null;
			final XSensorInfo lInfo = mSimulation.sensorRegisterButton(mSessionID, lButtonID);
			if (null != lInfo) {
				lSensorAdapterNew = new SensorAdapter(lInfo);
					mSensors[lSensorPortID] = lSensorAdapterNew;
			} else {
				throw new IllegalStateException("Internal error in SIMAdapter: Failed to get button adapter.");
			}
			return lSensorAdapterNew;
		}
	}

	/**
	 * One shared adapter with port -1 and the INVALID_SENSOR type.
	 */
	public ISensorAdapter getInvalidSensorAdapter() {
		return mInvalidSensorAdapter;
	}

	/**
	 * Each getter returns this singleton, which implements every adapter interface.
	 */
	public ISoundAdapter getSoundAdapter() {
		return this;
	}

	public IDisplayAdapter getDisplayAdapter() {
		return this;
	}

	public ITimerAdapter getTimerAdapter() {
		return this;
	}

	public IConsoleAdapter getConsoleAdapter() {
		return this;
	}

	public IRobotAdapter getRobotAdapter() {
		return this;
	}

	public ISessionAdapter getSessionAdapter() {
		return this;
	}

	//** ITimerAdapter implementation

	public long currentTimeMillis() {
		// Truncates robot nanoseconds to milliseconds, for example 2_999_999 ns becomes 2 ms.
		return this.nanoTimeRobot() / MILLION;
	}

	/**
	 * Waits robot time rather than system time, so a pause lengthens the wait.
	 */
	public void msDelay(final long pDelay) {
		nsDelayRobot(pDelay * MILLION);
	}

	//** Robot time

	private long nanoTimeRobot() {
		// Reads the volatile reference once so both fields come from the same snapshot.
		final SessionData lSessionData = mSessionData;
		// While running, the candidate time is now minus the snapshot's start, and the loop only
		// ever raises mTRobot. With start 1_000_000_000 and now 1_250_000_000 the candidate is
		// 250_000_000; if mTRobot is already 260_000_000 it stays there, so concurrent callers and
		// newer snapshots never move time backwards.
		if (null != lSessionData && !mPausing) {
			final long	lDelta = System.nanoTime()- lSessionData.mTRobotStart;
			for (long t = mTRobot.get(); lDelta > t; t = mTRobot.get() ) {
				mTRobot.compareAndSet(t, lDelta);
			}
		}
		return mTRobot.get();
	}

	private void nsDelayRobot(final long pDelay) {
		final long	lNanoTimeStart = nanoTimeRobot();
		// Sleeps the remaining robot time and measures again. For a 10 ms delay during which robot
		// time advanced only 6 ms because of a pause, another 4 ms is slept. An interrupt ends the
		// loop early.
		for (long lDelta = pDelay; lDelta > 0; lDelta = pDelay - (nanoTimeRobot() - lNanoTimeStart)) {
				nsDelaySystem(lDelta);
			if (Thread.currentThread().isInterrupted()) break;
		}
	}
	
	@SuppressWarnings("static-method")
	void nsDelaySystem(final long pDelay) {
		// Zero or negative delays return at once.
		if (pDelay > 0) {
			// Splits nanoseconds for Thread.sleep, for example 2_500_000 becomes 2 ms and 500_000
			// ns, keeping nanos within 0..999_999 for positive input.
			int nanos = (int) (pDelay % MILLION);
			long millis = (pDelay - nanos) / MILLION;
			try {
				Thread.sleep(millis, nanos);
			} catch (final InterruptedException ignored) {
				Thread.currentThread().interrupt();	// Keep the interrupt status for the caller
			}
		}
	}
	
	//** IDisplayAdapter implementation

	public void refresh() {
		// Display calls forward unchanged with the session identifier.
		this.mSimulation.displayRefresh(mSessionID);
	}

	public void clear() {
		this.mSimulation.displayClear(mSessionID);
	}

	public void clear(final int pLine) {
		this.mSimulation.displayClear(mSessionID, pLine);
	}

	public void clear(final int pX, final int pY, final int pWidth) {
		this.mSimulation.displayClear(mSessionID, pX, pY, pWidth);
	}

	public void draw(final char pA, final int pX, final int pY) {
		this.mSimulation.displayDraw(mSessionID, pA, pX, pY);
	}

	public void draw(final int pA, final int pX, final int pY) {
		this.mSimulation.displayDraw(mSessionID, pA, pX, pY);
	}

	public void draw(final int pA, final int pX, final int pY, final int pWidth) {
		this.mSimulation.displayDraw(mSessionID, pA, pX, pY, pWidth);
	}

	public void draw(final float pA, final int pX, final int pY) {
		this.mSimulation.displayDraw(mSessionID, pA, pX, pY);
	}

	public void draw(final String pA, final int pX, final int pY) {
		this.mSimulation.displayDraw(mSessionID, pA, pX, pY);
	}

	public void draw(final String pA, final int pX, final int pY, final boolean pIsInverted) {
		this.mSimulation.displayDraw(mSessionID, pA, pX, pY, pIsInverted);
	}

	//** ISoundAdapter implementation

	public int getVolume() {
		return this.mSimulation.soundGetVolume(mSessionID);
	}

	public void setVolume(final int pVolume) {
		this.mSimulation.soundSetVolume(mSessionID, pVolume);
	}

	public void beep() {
		// The value the simulation returns is passed to msDelay as milliseconds, so the caller
		// blocks for that much robot time.
		msDelay(this.mSimulation.soundBeep(mSessionID));
	}

	public void twoBeeps() {
		msDelay(this.mSimulation.soundTwoBeeps(mSessionID));
	}

	public void beepSequence() {
		msDelay(this.mSimulation.soundBeepSequence(mSessionID));
	}

	public void beepSequenceUp() {
		msDelay(this.mSimulation.soundBeepSequenceUp(mSessionID));
	}

	public void buzz() {
		msDelay(this.mSimulation.soundBuzz(mSessionID));
	}

	public void tone(final int pFrequency, final int pDuration) {
		this.mSimulation.soundTone(mSessionID, pFrequency, pDuration);
		msDelay(pDuration);								// Consume robot time equivalent to the sound duration
	}

	public void tone(final int pFrequency, final int pDuration, final int pVolume) {
		this.mSimulation.soundTone(mSessionID, pFrequency, pDuration, pVolume);
		msDelay(pDuration);								// Consume robot time equivalent to the sound duration
	}

	public void note(final ESound pNote, final int pOctave, final int pDuration) {
		this.mSimulation.soundNote(mSessionID, pNote.ordinal(), pOctave, pDuration);
		msDelay(pDuration);								// Consume robot time equivalent to the sound duration
	}

	/**
	 * A pause is only a robot-time delay and reaches the simulation in no other way.
	 */
	public void pause(final int pDuration) {
		msDelay(pDuration);
	}

	//** IConsoleAdapter implementation

	public void open() {
		// Console calls forward unchanged with the session identifier.
		this.mSimulation.consoleOpen(mSessionID);
	}

	public void close() {
		this.mSimulation.consoleClose(mSessionID);
	}

	public void print(final String pText) {
		this.mSimulation.consolePrint(mSessionID, pText);
	}

	public void println(final String pText) {
		this.mSimulation.consolePrintln(mSessionID, pText);
	}

	//** IRobotAdapter implementation

	public float getDefaultTrackWidth() {
		// Robot geometry and motor assignment forward to the simulation; motor ports are sent as
		// ordinals.
		return this.mSimulation.robotGetDefaultTrackWidth(mSessionID);
	}

	public float getDefaultWheelDiameter() {
		return this.mSimulation.robotGetDefaultWheelDiameter(mSessionID);
	}

	public void setTrackWidth(final float pTrackWidth) {
		this.mSimulation.robotSetTrackWidth(mSessionID, pTrackWidth);
	}

	public void setWheelDiameter(final float pWheelDiameter) {
		this.mSimulation.robotSetWheelDiameter(mSessionID, pWheelDiameter);
	}

	public void setMotors(final EMotorPort pLeftMotor, final EMotorPort pRightMotor)  {
		this.mSimulation.robotSetMotors(mSessionID, pLeftMotor.ordinal(), pRightMotor.ordinal());
	}

	//** ISessionAdapter implementation

	public void resetPreferences() {
		this.mSimulation.sessionResetPreferences(mSessionID);
	}

	public void importPreferences(final Class<?> pEnvironmentClass) {
		this.mSimulation.sessionImportPreferencesByClass(mSessionID, pEnvironmentClass.getName());
	}

	public void importPreferences(final String pFilePath) {
		this.mSimulation.sessionImportPreferences(mSessionID, pFilePath);
	}

	public void pressButton(final EButtonType pButtonType, final int pDuration) {
		this.mSimulation.sessionPressButton(mSessionID, pButtonType.ordinal(), pDuration);
	}

	public void clap(final int pNoiseIntensity) {
		// Unlike the other session calls, clap and setNoiseLevel pass no session identifier.
		this.mSimulation.sessionClap(pNoiseIntensity);
	}

	public void setNoiseLevel(final int pLevel) {
		this.mSimulation.sessionSetNoiseLevel(pLevel);
	}

	/**
	 * Each request to the simulation is followed by a wait until the reader has moved the local
	 * state there, so sessionStart is only sent once INITIALIZED has been reached locally.
	 */
	public void startSession() {
		this.mSimulation.sessionInit(mSessionID);
		this.waitUntilStateProgagatedBack(ESessionState.INITIALIZED);
		this.mSimulation.sessionStart(mSessionID);
		this.waitUntilStateProgagatedBack(ESessionState.RUNNING);
	}

	/**
	 * Stops, waits for STOPPED, then completes and waits for COMPLETED, in the same step-by-step
	 * way as startSession.
	 */
	public void stopSession() {
		this.mSimulation.sessionStop(mSessionID);
		this.waitUntilStateProgagatedBack(ESessionState.STOPPED);
		this.mSimulation.sessionComplete(mSessionID);
		this.waitUntilStateProgagatedBack(ESessionState.COMPLETED);
	}

	/** Blocks until the session data reader has advanced the robot session to the given state */
	private void waitUntilStateProgagatedBack(final ESessionState pState) {
		// Woken by the notifyAll at the end of each proceedToState call, and it rechecks the state
		// on each wake-up; an interrupt ends the wait.
		synchronized (mSessionStateMonitor) {
			try {
				while (pState != mCurrentState) {
					mSessionStateMonitor.wait();
				}
			} catch (final InterruptedException ignored) {
			}
		}
	}

	//** Robot session control

	public void initRobotSession() {
		// Resets robot time and replaces the buffers with new zero-filled arrays before the
		// session manager initializes.
		mTRobot.set(0);
		mSensorValues = new float[D.TOTAL_SENSOR_NUMBER];
		mTachoCounts = new float[D.MOTOR_PORT_NUMBER];
		mPowerValues = new float[D.MOTOR_PORT_NUMBER];
		CSessionManager.initSession();
	}

	public void startRobotSession() {
		// Pausing is cleared before the robot thread is released, so robot time advances as soon
		// as robot code runs.
		mPausing = false;
		CSessionManager.startSession();
		resumeRobotThread();
	}

	public void pauseRobotSession() {
		// The robot thread is suspended before time freezes, and the pausing flag is set last.
		suspendRobotThread();
		CSessionManager.pauseSession();
		mPausing = true;
	}

	public void resumeRobotSession() {
		mPausing = false;
		CSessionManager.resumeSession();
		resumeRobotThread();
	}

	public void stopRobotSession() {
		suspendRobotThread();
		CSessionManager.stopSession();
		mPausing = true;
	}

	public void terminateRobotSession() {
		// Resumes a suspended robot thread so it can run to its end after termination.
		resumeRobotThread();
		CSessionManager.terminateSession();
	}

	//** Private implementations

	//** Session data
	private class SessionData {
		ESessionState	mSessionState;
		/** System nano-timestamp (see {@link System#nanoTime()}) at which the robot time was zero. @see		SIMAdapter#nanoTimeRobot() */
		long		mTRobotStart;
		/**
		 * Exposed to the reader's monitor through getCalls.
		 */
		long		mDynamicsUpdateCount;

		SessionData() {
			mSessionState = ESessionState.NEW;
			mTRobotStart = 0;
			mDynamicsUpdateCount = 0;
		}
		SessionData(final XSessionData pSessionData) {
			mSessionState = pSessionData.getSesstionState();
			// Turns the reported robot time into a system start timestamp: at nanoTime
			// 5_000_000_000 with reported 1_200_000_000, the start is 3_800_000_000, and
			// nanoTimeRobot later computes now minus that.
			mTRobotStart = System.nanoTime() - pSessionData.getTRobot();
			mDynamicsUpdateCount = pSessionData.getDynamicsUpdateCount();
		}
	}

	/**
	 * This class periodically reads the session data from the simulation
	 * and also proceeds the robot session.
	 */
	private class SessionDataReader extends XTimedThread.BMonitor implements XTimedThread.IRunnable {
		SessionDataReader() {
			super(D.SESSION_DATA_READER_KEY);
		}

		/**
		 * Returns the update count of the latest snapshot.
		 */
		public long getCalls() {
			return mSessionData.mDynamicsUpdateCount;
		};

		/**
		 * Moves one state at a time. From PAUSING towards STOPPED it resumes to RUNNING and then
		 * stops, and from STOPPED towards RUNNING it passes COMPLETED and INITIALIZED. TERMINATING
		 * is reached by going to COMPLETED and then terminating.
		 */
		private void proceedToState(ESessionState pNewState) {
			synchronized (mSessionStateMonitor) {
				// Once terminated, every later request is ignored.
				if (ESessionState.TERMINATING == mCurrentState) return;
				//-- Determine target state to advance to
				final boolean lIsTerminate = ESessionState.TERMINATING == pNewState;
				if (lIsTerminate) {
					pNewState = ESessionState.COMPLETED;
				}
				//-- Proceed session to the target state
				while (pNewState != mCurrentState) {
					switch (mCurrentState) {
						case NEW:
						case COMPLETED:
							initRobotSession();
							mCurrentState = ESessionState.INITIALIZED;
							continue;

						case INITIALIZED:
							startRobotSession();
							mCurrentState = ESessionState.RUNNING;
							continue;

						case PAUSING:		// Session is resuming
							resumeRobotSession();
							mCurrentState = ESessionState.RUNNING;
							continue;

						case RUNNING:
							// From RUNNING, any target other than PAUSING is handled as a stop.
							if (ESessionState.PAUSING == pNewState) {
								pauseRobotSession();
								mCurrentState = ESessionState.PAUSING;
							} else {
								stopRobotSession();
								mCurrentState = ESessionState.STOPPED;
							}
							continue;

						// STOPPED becomes COMPLETED with no robot-session call.
						case STOPPED:		// Session is completing
							mCurrentState = ESessionState.COMPLETED;
							continue;

						// Any other current state cannot be advanced and raises
						// IllegalStateException.
						default:
							throw new IllegalStateException("SIMAdapter.SessionDataReader.proceedToState: Not possible to procceed from " + mCurrentState.toString() + " to " + pNewState.toString() + ".");
					}
				}
				// Termination releases the robot thread, marks the state and reports the end to
				// the simulation; in a separate process it also shuts down and exits the JVM.
				if (lIsTerminate) {
					terminateRobotSession();
					mCurrentState = ESessionState.TERMINATING;
					mSimulation.sessionRobotExecutionEnded(mSessionID);
					if (Env.ROBOT_RUNS_IN_SEPARATE_PROCESS) {
						SIMAdapter.this.shutdown();
						// In a separate process the robot JVM exits here with status 0. Exit runs the
						// shutdown hooks, one of which joins this reader thread, so another thread calls it.
						new Thread(() -> System.exit(0)).start();
					}
				}
				// Wakes waiters after every call, even when no step was taken.
				mSessionStateMonitor.notifyAll();
			}
		}

		/**
		 *	Reads the current session data and advances the robot session to the reported state.
		 */
		public synchronized void runTimed() {
			// Takes a new snapshot on every tick and publishes it through the volatile field. The
			// state machine runs only when the reported state differs from the local one.
			mSessionData = new SessionData(new XSessionData(mSimulation.sessionGetData(mSessionID)));
			if (mCurrentState != mSessionData.mSessionState) {
				this.proceedToState(mSessionData.mSessionState);
			}
		}

		/**
		 * Lifecycle hooks with no work to do.
		 */
		public void init() {
		}

		public void terminate() {
		}

		public void shutdown() {
		}
	}

	//** Adapters

	/** Wrapping sensor adapters and their state data */
	private class SensorAdapter implements ISensorAdapter {
		/**
		 * Registration result from the simulation; it supplies the port, type, light flag and
		 * update factor.
		 */
		XSensorInfo	mInfo;

		private SensorAdapter(final XSensorInfo pInfo) {
			mInfo = pInfo;
		}

		//** ISensorAdapter instance methods

		public int getPortID() {
			return mInfo.mPortID;
		}

		public ESensorType getType() {
			// Turns the stored ordinal back into the enum.
			return ESensorType.values()[mInfo.mSensorTypeID];
		}

		public int getUpdatePeriodProlongationFactor() {
			return mInfo.mUpdatePeriodProlongationFactor;
		}

		public float getValue() {
			// Reads the shared array, so the value is only as fresh as the last
			// prepareSensorUpdates call made by any adapter.
			return mSensorValues[mInfo.mPortID];
		}

		public boolean hasLight() {
			return mInfo.mHasLight;
		}

		public void lightOn() {
			// On a sensor without a light, this does nothing.
			if (mInfo.mHasLight) {
				mSimulation.sensorSwitchLightOn(mSessionID, mInfo.mPortID);
			}
		}

		public void lightOff() {
			if (mInfo.mHasLight) {
				mSimulation.sensorSwitchLightOff(mSessionID, mInfo.mPortID);
			}
		}

		public void prepareSensorUpdates() {
			// One call replaces the values of all sensors at once.
			mSensorValues = mSimulation.sensorGetValues(mSessionID);
		}
	}

	/** Wrapping motor adapters and their state data */
	private class MotorAdapter implements IMotorAdapter {
		private final int		mPortID;	// Port ID according to the EMotorPort

		private MotorAdapter(final int pPortID) {
			mPortID = pPortID;
		}

		//** IMotorAdapter implementation

		public float getMaxSpeed() {
			return mSimulation.motorGetMaxSpeed(mSessionID, mPortID);
		}

		public void startControl() {
			mSimulation.motorStartControl(mSessionID, mPortID);
		}

		public void setToFloatMode() {
			mSimulation.motorSetToFloatMode(mSessionID, mPortID);
		}

		public void setPower(float pPowerValue) {
			// Only buffered; it reaches the simulation at the next commitAllPowerData.
			mPowerValues[mPortID] = pPowerValue;
		}

		public float getTachoCount() {
			return mTachoCounts[mPortID];
		}

		public float[] getPIDParameters() {
			return mSimulation.motorGetPIDParameters(mSessionID, mPortID);
		}

		public void setTachoCountCorrectionFactor(float pCorrection) {
		}

		public void freezeAllTachoCounts() {
			// One call takes a new tacho snapshot for all motors.
			mTachoCounts = mSimulation.motorGetTachoCounts(mSessionID);
		}
		
		public void releaseAllTachoCounts() {
		}

		public void commitAllPowerData() {
			// Sends the whole power buffer, so every port's last set value goes together.
			mSimulation.motorSetAllPowerData(mSessionID, mPowerValues);
		}
	}
}
