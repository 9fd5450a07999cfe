/*
 * Drives each motor port along a planned trajectory and holds it there with a PID-style position
 * controller, all on one daemon thread that ticks every 4 ms. A client fills a pending MotionData
 * through the setters and start methods, which make it the owning ICaller. The client then calls
 * execute, which commits that data into a new XMotionDataSet generation. On each tick
 * ControllerRunnable moves to the newest set, gives each motor its ready data, reads every tacho
 * count, rebuilds a motor's chain of BMotion phases when its data changed, steps the active phase
 * plus an optional correction phase, and writes power to all adapters. BMotionStarter objects
 * decide when one phase hands over to the next, either at a target time or at a position limit.
 */
package org.jallelin.robot.core;

import org.jallelin.robot.adapter.XAdapter;
import org.jallelin.robot.defs.D;
import org.jallelin.robot.defs.EMotorPort;
import org.jallelin.robot.defs.IAdapterFactory;
import org.jallelin.robot.defs.IMotorAdapter;
import org.jallelin.robot.defs.ISessionData;
import org.jallelin.robot.defs.ITimerAdapter;
import org.jallelin.robot.util.Generation;
import org.jallelin.robot.util.VolatileRefArray;
import org.jallelin.robot.util.XTimedThread;

public class CMotor {

	/**
	 * Position error, in tacho units, above which determinePower starts counting error time.
	 */
	private static final float ERROR_LIMIT   = 10;
	/**
	 * Seconds of accumulated large error after which the motor is floated and marked stalled.
	 */
	private static final float MAX_ERROR_TIME = 2.0f;
	
	/**
	 * Lower clamp bounds used by setTargetSpeed and setTargetAcceleration.
	 */
	static final float V_MIN = 0.1f;
	static final float A_MIN = 0.1f;
	/**
	 * Set in the static initializer from the port A adapter's maximum speed, and applied as the
	 * bound for every port.
	 */
	static final float V_MAX;
	static final float A_MAX = 6000;
	/**
	 * clipPower keeps both the output power and the base power within plus or minus this value.
	 */
	static final float P_MAX = 100;
	
	
	/**
	 * Expected interval in ms of TimeDilatationRunnable; each measured interval is compared
	 * against it.
	 */
	private static final int TD_UPDATE_DELAY     = 10;
	private static final float TD_UPDATE_DELAY_F = TD_UPDATE_DELAY;
	/**
	 * The controller thread is asked to run every 4 ms with at least 2 ms between runs;
	 * UPDATE_PERIOD_SEC is that nominal tick in seconds, which the PID gain scaling refers to.
	 */
	private static final int UPDATE_PERIOD       = 4;  // ms
	private static final int UPDATE_MIN_DELAY    = 2;  // ms
	private static final float UPDATE_PERIOD_SEC = UPDATE_PERIOD * 0.001f;
	
	private static final int CONTROLLER_THREAD_PRIORITY  = 8;
	

	/**
	 * Client and controller ends of the data set generation chain: publishers replace sMDSReady
	 * under the class lock, and the controller thread advances sMDSValid.
	 */
	private static volatile XMotionDataSet sMDSValid;
	private static volatile XMotionDataSet sMDSReady;
	private static final  CMotor[]         sMotors;
	private static final  XTimedThread     sThread;
	private static final  ITimerAdapter    sTimer;
	/**
	 * Controller clock in seconds: sT is the current tick, sTLast the previous one and sDT their
	 * difference, written by the controller thread and by startSession.
	 */
	private static        double           sT=0, sTLast=0;	// in seconds
	private static        float            sDT=0;
	
	
	/**
	 * Left null by the static initializer.
	 */
	private static final  XTimedThread     sTDThread;  // time dilatation thread (not started)
	private static        float            sTimeDilatation=1;
	private static        long             sTDLastMillis;
	/**
	 * Handshake for stopSession: the flag asks runTimed to stop working, and runTimed sets
	 * sControllerHalted once it has seen the flag.
	 */
	private static volatile boolean        sStopController=false;
	private static volatile boolean        sControllerHalted=false;	


	/**
	 * Notified when another caller takes over a motor this caller was controlling.
	 */
	public static interface ICaller {
		void stopControl(Object motor);
	}


	/**
	 * Motors exist for every port from class load but are initialized lazily on first request; the
	 * check and initialize run under the class lock, so two threads cannot both initialize the
	 * same motor.
	 */
	public static CMotor getMotor(EMotorPort aPort) {
		CMotor lMotor = sMotors[aPort.ordinal()];
		synchronized (lMotor.getClass()) {
			if (null == lMotor.mMDReady) {
				lMotor.initialize();
			}
		}
		return lMotor;
	}


	/**
	 * Publishes the caller's pending motion for one motor as a new data set generation, under the
	 * class lock so concurrent publishers cannot interleave. If aCaller does not own the motor,
	 * its ready data is republished instead. With aWait the call blocks until that motion has been
	 * started and has ended.
	 */
	public static void execute(ICaller aCaller, CMotor m, boolean aWait) {
		int lCount;
		synchronized (m.getClass()) {
			sMDSReady = sMDSReady.getNew();
			XMotionData lMotionData = m.getMDToExecute(aCaller);
			// The count is taken inside the lock, so waiting refers to exactly this submission.
			lCount = lMotionData.getData().mMotionCount;
			sMDSReady.getData().mMDArray.set(m.mPort, lMotionData);
			sMDSReady.commit();
		}		
		if (aWait) m.waitUntilCompleted(lCount);
	}
	
	
	/**
	 * Both motors' data go into one committed set, so the controller picks them up in the same
	 * tick.
	 */
	public static void execute(ICaller aCaller, CMotor ma, CMotor mb, boolean aWait) {
		int lCountA, lCountB;
		synchronized (ma.getClass()) {
			sMDSReady = sMDSReady.getNew();
			XMotionData lMDA = ma.getMDToExecute(aCaller);
			XMotionData lMDB = mb.getMDToExecute(aCaller);
			lCountA = lMDA.getData().mMotionCount;
			lCountB = lMDB.getData().mMotionCount;
			sMDSReady.getData().mMDArray.set(ma.mPort, lMDA);
			sMDSReady.getData().mMDArray.set(mb.mPort, lMDB);
			sMDSReady.commit();
		}		
		if (aWait) {
			ma.waitUntilCompleted(lCountA);
			mb.waitUntilCompleted(lCountB);
		}
	}

	
	/**
	 * Three-motor variant; all three entries land in one committed set.
	 */
	static void execute(ICaller aCaller, CMotor ma, CMotor mb, CMotor mc, boolean aWait) {
		int lCountA, lCountB, lCountC;
		synchronized (ma.getClass()) {
			sMDSReady = sMDSReady.getNew();
			XMotionData lMDA = ma.getMDToExecute(aCaller);
			XMotionData lMDB = mb.getMDToExecute(aCaller);
			XMotionData lMDC = mc.getMDToExecute(aCaller);
			lCountA = lMDA.getData().mMotionCount;
			lCountB = lMDB.getData().mMotionCount;
			lCountC = lMDC.getData().mMotionCount;
			sMDSReady.getData().mMDArray.set(ma.mPort, lMDA);
			sMDSReady.getData().mMDArray.set(mb.mPort, lMDB);
			sMDSReady.getData().mMDArray.set(mc.mPort, lMDC);
			sMDSReady.commit();
		}		
		if (aWait) {
			ma.waitUntilCompleted(lCountA);
			mb.waitUntilCompleted(lCountB);
			mc.waitUntilCompleted(lCountC);
		}
	}	
	
	
	/**
	 * Waits for whatever motion is currently ready for the motor; its count is read under the
	 * class lock.
	 */
	public static void waitUntilCompleted(ICaller aCaller, CMotor m) {
		int lCount;
		synchronized (m.getClass()) {
			lCount = sMDSReady.getData().mMDArray.get(m.mPort).getData().mMotionCount;
		}		
		m.waitUntilCompleted(lCount);
	}
	
	
	public static void waitUntilCompleted(ICaller aCaller, CMotor ma, CMotor mb) {
		int lCountA, lCountB;
		synchronized (ma.getClass()) {
			lCountA = sMDSReady.getData().mMDArray.get(ma.mPort).getData().mMotionCount;
			lCountB = sMDSReady.getData().mMDArray.get(mb.mPort).getData().mMotionCount;
		}
		ma.waitUntilCompleted(lCountA);
		mb.waitUntilCompleted(lCountB);
	}

	
	public static void waitUntilCompleted(ICaller aCaller, CMotor ma, CMotor mb, CMotor mc) {
		int lCountA, lCountB, lCountC;
		synchronized (ma.getClass()) {
			lCountA = sMDSReady.getData().mMDArray.get(ma.mPort).getData().mMotionCount;
			lCountB = sMDSReady.getData().mMDArray.get(mb.mPort).getData().mMotionCount;
			lCountC = sMDSReady.getData().mMDArray.get(mc.mPort).getData().mMotionCount;
		}
		ma.waitUntilCompleted(lCountA);
		mb.waitUntilCompleted(lCountB);
		mc.waitUntilCompleted(lCountC);
	}

	
	/**
	 * The phase objects are reused for every motion: initializeNewMotion overwrites their targets
	 * and links, so each motor has only one trajectory at a time.
	 */
	private final XFloatMotion             FLOAT_MOTION = new XFloatMotion();
	private final XHaltedMotion            HALTED_MOTION = new XHaltedMotion();
	private final XAcceleratedMotion       ACCEL_TO_TARGET = new XAcceleratedMotion();
	private final XAcceleratedMotion       ACCEL_TO_HALTED = new XAcceleratedMotion();
	private final XAcceleratedMotion       SLOW_DOWN = new XAcceleratedMotion();
	private final XUniformMotion           PAUSE_MOTION = new XUniformMotion();
	/**
	 * CORRECTION_1 followed by CORRECTION_2 forms a separate chain whose offset is added to the
	 * regular trajectory to remove an initial speed difference.
	 */
	private final XAcceleratedMotion       CORRECTION_1 = new XAcceleratedMotion();
	private final XAcceleratedMotion       CORRECTION_2 = new XAcceleratedMotion();
	private final XUniformMotion           UNIFORM_MOTION = new XUniformMotion();
	private final XUpperLimitPostion       UPPER_LIMIT_POSITION = new XUpperLimitPostion();
	private final XLowerLimitPosition      LOWER_LIMIT_POSITION = new XLowerLimitPosition();
	private final XTimeLimit               TIME_LIMIT = new XTimeLimit();
	
	private final int                      mPort;
	private final IMotorAdapter            mMotorAdapter;
	/**
	 * Six gains from the adapter: indices 0 to 2 apply while moving and just after halting,
	 * indices 3 to 5 once a halt has settled.
	 */
	private final float[]                  mPIDs;
	/**
	 * mMDNew is the owner's editable pending data, mMDReady the latest data the controller handed
	 * to this motor, and mMDValid the data being executed. mMDReady stays null until initialize,
	 * and the controller treats that as an unused motor.
	 */
	private volatile XMotionData           mMDValid;
	private volatile XMotionData           mMDReady;
	private volatile XMotionData           mMDNew;
	
	/**
	 * Integration state for each tick, used by the controller thread: mPos and mV are the ideal
	 * trajectory, the Correction fields are the offset trajectory, and mDT is the step length each
	 * phase integrates over.
	 */
	private        double                  mTLast; 
	private        double                  mTLastCorrection; 
	private        float                   mDT; 
	private        float                   mDTCorrection; 
	private        float                   mPos;
	private        float                   mPosCorrection;
	private        float                   mV;
	private        float                   mVCorrection;
	/**
	 * Tacho count read at the start of each tick.
	 */
	private        float                   mPosIs;
	/**
	 * mPowerOut is written to the adapter; mPowerBase is the slowly adapted base that each new
	 * output starts from.
	 */
	private        float                   mPowerOut;
	private        float                   mPowerBase;
	/**
	 * Two low-pass filtered copies of the position error with different smoothing; their
	 * difference acts as the derivative term.
	 */
	private        float                   mError1;
	private        float                   mError2;
	private        float                   mDTAverage;  // in seconds
	/**
	 * Seconds of large error accumulated; the value is halved on every tick the error is back
	 * within the limit.
	 */
	private        float                   mErrorTime;
	
	/**
	 * Owner of mMDNew; a different caller takes over through checkCaller.
	 */
	private volatile ICaller               mCaller;
	private volatile BMotion               mMotion;
	private volatile BMotion               mMotionCorrection;
	private volatile boolean               mIsStalled;
	/**
	 * Motion count of the data most recently initialized on the controller thread;
	 * waitUntilCompleted compares against it.
	 */
	private volatile int                   mCurrentMotionCount;
	

	private volatile float                 mVTotal;  // ideal speed plus speed correction
	private volatile float                 mPosTotal;  // ideal position plus position correction
		
	
	
	static {
		// V_MAX is read from port A only.
		IAdapterFactory lFactory = XAdapter.getFactory();
		V_MAX = lFactory.getMotorAdapter(EMotorPort.A).getMaxSpeed();
		sMDSValid = new XMotionDataSet(new MotionDataSet());
		sMDSReady = sMDSValid;
		sMotors = new CMotor[D.MOTOR_PORT_NUMBER];
		for (EMotorPort lPort : EMotorPort.values()) {
			sMotors[lPort.ordinal()] = new CMotor(lPort, lFactory.getMotorAdapter(lPort));
		}
		sTimer = lFactory.getTimerAdapter();
		sT = 0.001 * sTimer.currentTimeMillis();
		sTLast = sT;
		// The thread is a daemon so it does not keep the JVM alive; it runs at raised priority and
		// starts as soon as the class is loaded.
		sThread = new XTimedThread("Motor Controller Thread", new ControllerRunnable());
		sThread.enableTimeDilatation(false);
		sThread.setPriority(CONTROLLER_THREAD_PRIORITY);
		sThread.setDaemon(true);
		sThread.setTimeouts(UPDATE_PERIOD, UPDATE_MIN_DELAY, 0);
		sThread.start();
		sTDThread = null;
	}


	/**
	 * Sets the phase links that never change; all other links and targets are set per motion in
	 * initializeNewMotion.
	 */
	private CMotor(EMotorPort aPort, IMotorAdapter aAdapter) {
		mPort = aPort.ordinal();
		mMotorAdapter = aAdapter;
		mPIDs = mMotorAdapter.getPIDParameters();
		ACCEL_TO_HALTED.mNextMotion = HALTED_MOTION;
		ACCEL_TO_HALTED.mNextMotionStarter = TIME_LIMIT;
		SLOW_DOWN.mNextMotionStarter = TIME_LIMIT;
		PAUSE_MOTION.mNextMotion = ACCEL_TO_TARGET;
		PAUSE_MOTION.mNextMotionStarter = TIME_LIMIT;
		CORRECTION_1.mNextMotion = CORRECTION_2;
		initInstanceVariables();		
	}


	
	/**
	 * Returns the motor to its uninitialized state. With mMDReady and mMotion null, the controller
	 * skips it in readCurrentPosition, updateState and setPower.
	 */
	private void initInstanceVariables() {
		mMDValid = null;
		mMDReady = null;
		mMDNew = null;
		mTLast = 0; 
		mTLastCorrection = 0;
		mDT = 0; 
		mDTCorrection = 0; 
		mPos = 0;
		mPosCorrection = 0;
		mV = 0;
		mVCorrection = 0;
		mPosIs = 0;
		mPowerOut = 0;
		mPowerBase = 0;
		mError1 = 0;
		mError2 = 0;
		mErrorTime = 0;
		mDTAverage = UPDATE_PERIOD_SEC; 
		mCaller = null;
		mMotion = null;
		mMotionCorrection = null;
		mIsStalled = false;
		mCurrentMotionCount = 0;
		mVTotal = 0;
		mPosTotal = 0;       
	}
	
	
	
	protected IMotorAdapter getAdapter() {
		return mMotorAdapter;
	}



	/**
	 * Takes control of the motor and uses the current tacho count as the zero point, so positions
	 * start at 0. It then publishes a HALTED motion so the controller holds the current position.
	 */
	private void initialize() {
		mMotorAdapter.startControl();
	    MotionData lMD = new MotionData();
	    lMD.mZeroPos = mMotorAdapter.getTachoCount();
	    mPosTotal = lMD.mZeroPos;
	    lMD.mMotionType = EMotionType.HALTED;
	    XMotionData lXMD = new XMotionData(lMD);
	    mMDNew = lXMD.getNew();
	    mMDReady = lXMD;
		sMDSReady = sMDSReady.getNew();
	    sMDSReady.getData().mMDArray.set(mPort, mMDReady);
		sMDSReady.commit();
	}
	
	

	private void readCurrentPosition() {
		if (null != mMDReady) mPosIs = mMotorAdapter.getTachoCount();
	}
	
	
	
	/**
	 * Called on the controller thread each tick. It first resets the step length to the full tick.
	 * If new data arrived, mMDValid follows getNextAndRelease until it reaches mMDReady, and the
	 * phase chain is rebuilt. Finally the active phase's starter may switch phases before
	 * integration.
	 */
	private void updateState() {
		if (null == mMDReady) return;
		mTLast = sTLast;
		mTLastCorrection = sTLast;
		mDT = sDT; 
		mDTCorrection = sDT;
	    if (mMDValid != mMDReady) {
	    	if (null == mMDValid) {
	    		mMDValid = mMDReady;
	    	}
	    	else {
	    		do {
	    			mMDValid = mMDValid.getNextAndRelease();
	    		} while (mMDValid != mMDReady);
	    	}
	    	initializeNewMotion();
	    }
		if (null != mMotion) mMotion.nextMotionStartupCheckAndUpdate();
	}
	


	/**
	 * Builds the phase chain for the valid data from the current total position and speed, so a
	 * new command continues from where the old trajectory was. The correction offsets are folded
	 * into the regular state and cleared.
	 */
	private void initializeNewMotion() {
		mIsStalled = false;
	    mPos = mPosTotal;
	    mPosCorrection = 0;
	    mV = mVTotal;
	    mVCorrection = 0;
	    mMotionCorrection = null;
		MotionData lMD = mMDValid.getData();
		switch (lMD.mMotionType) {
		case FLOATING:
			mMotion = FLOAT_MOTION;
			break;
		case HALTED:
			mMotion = HALTED_MOTION;
			break;
		case POS_LIMITED: {
			float lDX;
			if (lMD.mTargetIsRelative) {
				lDX = lMD.mTarget;
			}
			else {
				// Absolute targets are measured from mZeroPos; e.g. target 90, zero 1000 and
				// position 1050 give lDX = 40.
				lDX = lMD.mTarget + lMD.mZeroPos - mPos;
			}
			float lX = mPos;
			float lV = mV;
			double lT = sTLast;
			// With a stop correction time, the speed above mVStartRegular moves into the
			// correction trajectory. CORRECTION_1 removes it, and CORRECTION_2 then runs at the
			// opposite acceleration; both durations are scaled from mTStopCorrection by D
			// constants. Meanwhile SLOW_DOWN brakes the regular part at the target acceleration.
			if (0 < lMD.mTStopCorrection) {
				mVCorrection = mV - lMD.mVStartRegular;
				mV = mV - mVCorrection;
				CORRECTION_1.mVTarget = -D.SQRT05_F * mVCorrection;
				CORRECTION_1.mA = -mVCorrection / lMD.mTStopCorrection;
				CORRECTION_2.mA = -CORRECTION_1.mA;
				float lTCorr1 = D.ONE_PLUS_SQRT05_F * lMD.mTStopCorrection;
				float lTCorr2 = D.ONE_PLUS_SQRT2_F * lMD.mTStopCorrection;
				CORRECTION_1.mTTarget = sTLast + lTCorr1;                          
				CORRECTION_2.mTTarget = sTLast + lTCorr2;
				CORRECTION_1.mPosTarget = D.ONEHALF_MINUS_ONEHALF_SQRT05_F * mVCorrection * lTCorr1;
				SLOW_DOWN.mA = (mV < 0) ? lMD.mATargetAbs : -lMD.mATargetAbs;
				float lTStop = -mV / SLOW_DOWN.mA;
				float lPosChange;
				// If the regular part stops before the correction ends, it covers half its speed
				// times the stop time, and PAUSE_MOTION then holds that position until
				// CORRECTION_2 ends. Otherwise SLOW_DOWN brakes for the whole correction time and
				// hands over directly.
				if (lTStop < lTCorr2) {
					lPosChange = 0.5f * mV * lTStop;
					SLOW_DOWN.mTTarget = sTLast + lTStop;
					SLOW_DOWN.mVTarget = 0;
					SLOW_DOWN.mPosTarget = mPos + lPosChange;  
					SLOW_DOWN.mNextMotion = PAUSE_MOTION;
					PAUSE_MOTION.mTTarget = CORRECTION_2.mTTarget;
					PAUSE_MOTION.mPosTarget = SLOW_DOWN.mPosTarget;
				}
				else {
					SLOW_DOWN.mTTarget = CORRECTION_2.mTTarget;
					SLOW_DOWN.mVTarget = mV + SLOW_DOWN.mA * lTCorr2;
					lPosChange = 0.5f * (mV + SLOW_DOWN.mVTarget) * lTCorr2;
					SLOW_DOWN.mPosTarget = mPos + lPosChange;
					SLOW_DOWN.mNextMotion = ACCEL_TO_TARGET;
				}
				// The positioning plan below starts from the state at the end of the correction,
				// with the distance already covered removed from lDX.
				lT = CORRECTION_2.mTTarget;
				lV = SLOW_DOWN.mVTarget;
				lX = SLOW_DOWN.mPosTarget;
				lDX -= lPosChange;
				mMotion = SLOW_DOWN;
				mMotionCorrection = CORRECTION_1;
			}
			else {
				mMotion = ACCEL_TO_TARGET;
			}
			// acceleration phase parameters, distances relative to the direction of lDX
			float lADiv = 0.5f / lMD.mATargetAbs;
			// Plans a trapezoid along the sign of lDX. lDx2 is the braking distance from the start
			// speed and lDxT the distance to reach or leave the target speed. lDx1 and lDt1 shift
			// the plan so the start speed is treated as part of a virtual acceleration. Example:
			// speed 0, target 100, speed 360 and acceleration 6000 give lDxT = 10.8 and lTMinus2 =
			// 0.06 s.
			float lDi = (lDX < 0) ? -1.0f : 1.0f;
			float lDA = lDi * lDX;
			float lDV = lDi * lMD.mVTargetAbs;
			float lDx2 = lADiv * lV * lV;
			float lDxT = lADiv * lMD.mVTargetAbs * lMD.mVTargetAbs;
			float lTMinus1 = (lV < 0) ? -lV / lMD.mATargetAbs : lV / lMD.mATargetAbs;
			float lTMinus2 = lMD.mVTargetAbs / lMD.mATargetAbs;
			float lDi2 = 1;
			float lDx1 = 0;
			float lDt1 = 0;
			if (lDV * lV > 0) {            // target direction and v have same sign
				// lDi2 = -1 reverses the planned speed, so the motion overshoots and comes back to
				// the target.
				if (lDx2 > lDA) {             // braking distance exceeds target distance: overshoot
					lDi2 = -1;
					lDx1 = lDx2;
					lDt1 = lTMinus1;
				}
				else if (lDx2 > lDxT) {       // faster than target speed
					lDx1 = lDx2 - 2.0f * lDxT;
					lDt1 = lTMinus1 - 2.0f * lTMinus2;
				}
				else {
					lDx1 = -lDx2;
					lDt1 = -lTMinus1;
				}
			}
			else {                          // target direction and v have different sign
				lDx1 = -lDx2;
				lDt1 = lTMinus1;
			}
			// Distance left after accelerating and braking; in the example 100 - 0 - 2 * 10.8 =
			// 78.4.
			float lDxUniform = (lDA - lDx1) * lDi2 - 2.0f * lDxT;  // distance of uniform motion
			ACCEL_TO_TARGET.mVTarget = lDi * lDi2 * lMD.mVTargetAbs;
			ACCEL_TO_TARGET.mA = (ACCEL_TO_TARGET.mVTarget - lV < 0) ? -lMD.mATargetAbs : lMD.mATargetAbs;
			// In the example, ACCEL_TO_TARGET ends at +10.8 after 0.06 s. UNIFORM_MOTION ends at
			// +89.2 after another 78.4 / 360 ≈ 0.218 s, and ACCEL_TO_HALTED reaches +100 after a
			// further 0.06 s.
			if (lDxUniform > 0) {
				ACCEL_TO_TARGET.mNextMotion = UNIFORM_MOTION;
				ACCEL_TO_TARGET.mNextMotionStarter = TIME_LIMIT;
				ACCEL_TO_TARGET.mTTarget = lT + (lDt1 + lTMinus2);
				ACCEL_TO_TARGET.mPosTarget = lX + lDi * (lDx1 + lDi2 * lDxT);
				UNIFORM_MOTION.mNextMotion = ACCEL_TO_HALTED;
				UNIFORM_MOTION.mNextMotionStarter = TIME_LIMIT;
				UNIFORM_MOTION.mTTarget = ACCEL_TO_TARGET.mTTarget + lDxUniform / lMD.mVTargetAbs;
				UNIFORM_MOTION.mPosTarget = ACCEL_TO_TARGET.mPosTarget + lDi * lDi2 * lDxUniform;
				UNIFORM_MOTION.mVTarget = ACCEL_TO_TARGET.mVTarget;
				ACCEL_TO_HALTED.mTTarget = UNIFORM_MOTION.mTTarget + lTMinus2;
			}
			else {
				// no uniform phase: switch to halting once the position limit is reached
				ACCEL_TO_TARGET.mNextMotion = ACCEL_TO_HALTED;
				// The target speed is never reached, so the position starter switches to braking
				// halfway. With target 10 in the example, lDxUniform = -11.6 and the switch
				// happens at +10.8 - 5.8 = +5.0.
				ACCEL_TO_TARGET.mNextMotionStarter = (ACCEL_TO_TARGET.mVTarget < 0) ? LOWER_LIMIT_POSITION
						: UPPER_LIMIT_POSITION;
				ACCEL_TO_TARGET.mPosTarget = lX + lDi * (lDx1 + lDi2 * (lDxT + 0.5f * lDxUniform));
			}
			// In every branch, braking ends at the start point plus lDX, accelerating against the
			// planned speed.
			ACCEL_TO_HALTED.mPosTarget = lX + lDX;
			ACCEL_TO_HALTED.mA = (ACCEL_TO_TARGET.mVTarget < 0) ? lMD.mATargetAbs : -lMD.mATargetAbs;
			break;
		}
		
		// Changes to the signed target speed, then runs uniform with no starter, so the motion
		// lasts until new data replaces it. Example: from rest to 360 at 6000 takes 0.06 s and
		// 10.8 units.
		case UNLIMITED: {
			float lMaxV = (lMD.mForward) ? lMD.mVTargetAbs : -lMD.mVTargetAbs;
			UNIFORM_MOTION.mNextMotionStarter = null;
			UNIFORM_MOTION.mVTarget = lMaxV;
			if (mV == lMaxV) {
				mMotion = UNIFORM_MOTION;
			}
			else {
				float lDV = lMaxV - mV;
				ACCEL_TO_TARGET.mA = (lDV > 0) ? lMD.mATargetAbs : -lMD.mATargetAbs;
				float lDT = lDV / ACCEL_TO_TARGET.mA;
				ACCEL_TO_TARGET.mTTarget = sTLast + lDT;
				ACCEL_TO_TARGET.mPosTarget = mPos + 0.5f * (mV + lMaxV) * lDT;
				ACCEL_TO_TARGET.mVTarget = lMaxV;
				ACCEL_TO_TARGET.mNextMotionStarter = TIME_LIMIT;
				ACCEL_TO_TARGET.mNextMotion = UNIFORM_MOTION;
				mMotion = ACCEL_TO_TARGET;
			}
			break;
		}
		
		case TIME_LIMITED: {
			// Time needed to brake from the current speed. If the requested time is not longer,
			// the motor just brakes to a halt, which is what stopRotation with 0 ms does.
			float lTStop = (mV < 0) ? -mV / lMD.mATargetAbs : mV / lMD.mATargetAbs;
			if (lMD.mTarget > lTStop) {
				ACCEL_TO_TARGET.mNextMotionStarter = TIME_LIMIT;
				ACCEL_TO_TARGET.mVTarget = (lMD.mForward) ? lMD.mVTargetAbs : -lMD.mVTargetAbs;
				float lDV = ACCEL_TO_TARGET.mVTarget - mV;
				ACCEL_TO_TARGET.mA = (lDV < 0) ? -lMD.mATargetAbs : lMD.mATargetAbs;
				float lTAccel = lDV / ACCEL_TO_TARGET.mA;
				float lTBrake = lMD.mVTargetAbs / lMD.mATargetAbs;
				// Example from rest, 0.2 s at 360 and 6000: accelerate 0.06 s over 10.8, run
				// uniform 0.08 s over 28.8, then brake 0.06 s over 10.8.
				float lTUniform = lMD.mTarget - lTAccel - lTBrake;
				if (lTUniform <= 0) {
					// not enough time to reach target speed: shorten both acceleration phases
					float lTHalf = 0.5f * lTUniform;
					float lTAccelShort = lTAccel + lTHalf;
					float lTBrakeShort = lTBrake + lTHalf;
					ACCEL_TO_TARGET.mTTarget = sTLast + lTAccelShort;
					ACCEL_TO_TARGET.mVTarget = mV + ACCEL_TO_TARGET.mA * lTAccelShort;
					ACCEL_TO_TARGET.mPosTarget = mPos + 0.5f * (mV + ACCEL_TO_TARGET.mVTarget) * lTAccelShort;
					ACCEL_TO_TARGET.mNextMotion = ACCEL_TO_HALTED;
					ACCEL_TO_HALTED.mPosTarget = ACCEL_TO_TARGET.mPosTarget
							+ 0.5f * ACCEL_TO_TARGET.mVTarget * lTBrakeShort;
				}
				else {
					ACCEL_TO_TARGET.mTTarget = sTLast + lTAccel;
					ACCEL_TO_TARGET.mPosTarget = mPos + 0.5f * (mV + ACCEL_TO_TARGET.mVTarget) * lTAccel;
					ACCEL_TO_TARGET.mNextMotion = UNIFORM_MOTION;
					UNIFORM_MOTION.mTTarget = ACCEL_TO_TARGET.mTTarget + lTUniform;
					UNIFORM_MOTION.mPosTarget = ACCEL_TO_TARGET.mPosTarget + ACCEL_TO_TARGET.mVTarget * lTUniform;
					UNIFORM_MOTION.mVTarget = ACCEL_TO_TARGET.mVTarget;
					UNIFORM_MOTION.mNextMotionStarter = TIME_LIMIT;
					UNIFORM_MOTION.mNextMotion = ACCEL_TO_HALTED;
					ACCEL_TO_HALTED.mPosTarget = UNIFORM_MOTION.mPosTarget
							+ 0.5f * ACCEL_TO_TARGET.mVTarget * lTBrake;
				}
				// Braking is timed to end at the requested duration after the start.
				ACCEL_TO_HALTED.mTTarget = sTLast + lMD.mTarget;
				ACCEL_TO_HALTED.mA = (lMD.mForward) ? -lMD.mATargetAbs : lMD.mATargetAbs;
				mMotion = ACCEL_TO_TARGET;
			}
			else {
				ACCEL_TO_HALTED.mTTarget = sTLast + lTStop;
				ACCEL_TO_HALTED.mPosTarget = mPos + 0.5f * mV * lTStop;
				ACCEL_TO_HALTED.mA = (mV < 0) ? lMD.mATargetAbs : -lMD.mATargetAbs;
				mMotion = ACCEL_TO_HALTED;
			}
			break;
		}
		
		// UNDEFINED falls back to floating.
		default:
			mMotion = FLOAT_MOTION;
			break;
		}

		// Set after the chain is built, so waitUntilCompleted sees the new count only once the
		// motion for it is in place.
		mCurrentMotionCount = lMD.mMotionCount;
	}

	
	
	private void determinePower() {
		if (null != mMotion) mMotion.determinePower();
	}



	/**
	 * A released or uninitialized motor has no active phase and gets no power command.
	 */
	private void setPower() {
		if (null == mMotion) return;
	    mMotorAdapter.setPower(mPowerOut);
	}



	/**
	 * Example: 130 becomes 100, -150 becomes -100, and 42 stays 42.
	 */
	private static float clipPower(float aPIn) {
		return (P_MAX < aPIn) ? P_MAX : 
			   (-P_MAX > aPIn) ? -P_MAX : aPIn;
	}



	/**
	 * Switching owners notifies the previous owner through stopControl and resets the pending data
	 * before the new owner edits it. Every caller here is a synchronized instance method, so this
	 * runs under the motor lock.
	 */
	private void checkCaller(ICaller aCaller) {
		if (mCaller != aCaller) {
			if (null != mCaller) {
				mCaller.stopControl(this);
			}
			mMDNew.reset();
			mCaller = aCaller;
		}
	}


	
	/**
	 * With mMotion null, updateState and setPower stop driving the motor.
	 */
	private synchronized void releaseControl() {
		mMotion = null;
		mMotionCorrection = null;
		mMotorAdapter.setToFloatMode();
	}
	
	

	/**
	 * For the owner, the pending data is committed and returned, and a new pending generation is
	 * started for further edits. A non-owner gets the ready data, so its execute resubmits the
	 * running command.
	 */
	private synchronized XMotionData getMDToExecute(ICaller aCaller) {
		if (aCaller == mCaller) {
			XMotionData lMD = mMDNew;
			lMD.commit();
			mMDNew = mMDNew.getNew();
			return lMD;
		}
		else {
			return mMDReady;
		}
	}
	


	/**
	 * Polls every millisecond while the started count is lower, or while it is equal and the motor
	 * is in neither the HALTED nor the FLOAT phase.
	 */
	private void waitUntilCompleted(int aMotionCount) {
		while ((mCurrentMotionCount < aMotionCount) 
				|| (mCurrentMotionCount == aMotionCount) 
				&& (HALTED_MOTION != mMotion) && (FLOAT_MOTION != mMotion)) {
			sTimer.msDelay(1);
		}
	}
	


	/**
	 * The owner sees positions relative to its pending zero point, so a resetPosition shows at
	 * once; other callers see the zero point of the ready data.
	 */
	public float getPosition(ICaller aCaller) {
		if (aCaller == mCaller) {
			return mPosTotal - mMDNew.getData().mZeroPos;
		}
		else {
			return mPosTotal - mMDReady.getData().mZeroPos;
		}
	}

	
	
	public float getPositionTotal() {
		return mPosTotal;
	}
	
	
	
	/**
	 * Only the pending data changes; the new zero point reaches the controller with the next
	 * execute.
	 */
	public synchronized void resetPosition(ICaller aCaller) {
		checkCaller(aCaller);
		mMDNew.getData().mZeroPos = mPosTotal;
	}
	
	
	
	public float getSpeed() {
		return mVTotal;
	}



	public float getTargetSpeed(ICaller aCaller) {
		if (aCaller == mCaller) {
			return mMDNew.getData().mVTargetAbs;
		}
		else {
			return mMDReady.getData().mVTargetAbs;
		}
	}
	
	

	/**
	 * The sign is dropped, because direction comes from the start methods. Example: -50 becomes
	 * 50, and 0 becomes V_MIN.
	 */
	public synchronized void setTargetSpeed(ICaller aCaller, float aV) {
		checkCaller(aCaller);
		mMDNew.getData().mVTargetAbs = Math.min(V_MAX, Math.max(V_MIN, Math.abs(aV)));
	}
	
	

	public float getTargetAcceleration(ICaller aCaller) {
		if (aCaller == mCaller) {
			return mMDNew.getData().mATargetAbs;
		}
		else {
			return mMDReady.getData().mATargetAbs;
		}
	}
	
	

	/**
	 * Clamped between A_MIN and A_MAX in the same way as the speed.
	 */
	public synchronized void setTargetAcceleration(ICaller aCaller, float aA) {
		checkCaller(aCaller);
		mMDNew.getData().mATargetAbs = Math.min(A_MAX, Math.max(A_MIN, Math.abs(aA)));
	}
	
	
	
	public float getMaxSpeed() {
		return V_MAX;
	}
	

	
	public void setTargetSpeedToMax(ICaller aCaller) {
		setTargetSpeed(aCaller, V_MAX);
	}
	
	
	
	public float getMaxAcceleration() {
		return A_MAX;
	}
	

	
	public void setTargetAccelerationToMax(ICaller aCaller) {
		setTargetAcceleration(aCaller, A_MAX);
	}

	
	
	public void setTachoCountCorrectionFactor(float aFactor) {
		mMotorAdapter.setTachoCountCorrectionFactor(aFactor);
	}
	
	
	
	/**
	 * The start methods only fill the pending data and stamp it with its generation number as the
	 * motion count; nothing moves until execute commits it.
	 */
	public synchronized void startRotationUnlimited(ICaller aCaller, boolean aForward) {
		checkCaller(aCaller);
		MotionData lMD = mMDNew.getData(); 
		lMD.mMotionCount = mMDNew.getGeneration();
		lMD.mMotionType = EMotionType.UNLIMITED;
		lMD.mForward = aForward;
	}
	
	
	

	/**
	 * Stored in seconds, e.g. 250 ms becomes 0.25.
	 */
	public synchronized void startRotationTimeLimited(ICaller aCaller, float aTimeInMilliSeconds, boolean aForward) {
		checkCaller(aCaller);
		MotionData lMD = mMDNew.getData(); 
		lMD.mMotionCount = mMDNew.getGeneration();
		lMD.mMotionType = EMotionType.TIME_LIMITED;
		lMD.mTarget = 0.001f * aTimeInMilliSeconds;
		lMD.mForward = aForward;
	}
	
	
	
	/**
	 * Clears mTStopCorrection so no correction phase is planned.
	 */
	public synchronized void startRotationPosLimited(ICaller aCaller, float aPos, boolean aRelative) {
		checkCaller(aCaller);
		MotionData lMD = mMDNew.getData(); 
		lMD.mMotionCount = mMDNew.getGeneration();
		lMD.mMotionType = EMotionType.POS_LIMITED;
		lMD.mTStopCorrection = 0;
		lMD.mTarget = aPos;
		lMD.mTargetIsRelative = aRelative;
	}
	
	
	
	/**
	 * With aTStopCorrection above zero, initializeNewMotion plans a correction that removes the
	 * speed difference from aVStartRegular over time scaled from it.
	 */
	public synchronized void startRotationPosLimited(ICaller aCaller, float aPos, boolean aRelative, 
			float aVStartRegular, float aTStopCorrection) {
		checkCaller(aCaller);
		MotionData lMD = mMDNew.getData(); 
		lMD.mMotionCount = mMDNew.getGeneration();
		lMD.mMotionType = EMotionType.POS_LIMITED;
		lMD.mVStartRegular = aVStartRegular;
		lMD.mTStopCorrection = aTStopCorrection;
		lMD.mTarget = aPos;
		lMD.mTargetIsRelative = aRelative;
	}



	/**
	 * A zero-length time-limited motion always takes the braking branch of initializeNewMotion: it
	 * stops at the target acceleration and then holds.
	 */
	public void stopRotation(ICaller aCaller) {
		startRotationTimeLimited(aCaller, 0, true);
	}
	
	
	
	/**
	 * Unlike the start methods, this leaves the motion count unchanged.
	 */
	public synchronized void setToFloatMode(ICaller aCaller) {
		checkCaller(aCaller);
		mMDNew.getData().mMotionType = EMotionType.FLOATING;
	}
	
	
	
	public boolean isMoving() {
		BMotion lMotion = mMotion;
		return (null != lMotion) && lMotion.isMoving();
	}
	
	
	
	public boolean isStalled() {
		return mIsStalled ;
	}
	
	
	
	/**
	 * Time-driven starter. It first walks the correction chain past every phase whose time has
	 * passed, then switches the main phase once its time is reached. mDT becomes the overrun since
	 * that time, so the next phase integrates only the rest of the tick. The next phase's own
	 * starter runs at once, so several short phases can pass in one tick.
	 */
	class XTimeLimit extends BMotionStarter {

		@Override
		void startupCheck() {
			while ((null != mMotionCorrection) && (mMotionCorrection.mTTarget <= sT)) {
				mTLastCorrection = mMotionCorrection.mTTarget;
				mDTCorrection = (float) (sT - mTLastCorrection);
				mPosCorrection = mMotionCorrection.mPosTarget;
				mVCorrection = mMotionCorrection.mVTarget;
				mMotionCorrection = mMotionCorrection.mNextMotion;
			}
			if (mMotion.mTTarget <= sT) {
				mTLast = mMotion.mTTarget;
				mDT = (float) (sT - mTLast);
				mPos = mMotion.mPosTarget;
				mV = mMotion.mVTarget;
				mMotion = mMotion.mNextMotion;
				if (null != mMotion.mNextMotionStarter) mMotion.mNextMotionStarter.startupCheck();
			}
		}

	}

	/**
	 * Starts ACCEL_TO_HALTED when moving in negative direction (or standing)
	 * and the position has reached the motion's mPosTarget.
	 */
	class XLowerLimitPosition extends BMotionStarter {

		@Override
		void startupCheck() {
			if ((mV > 0 || mMotion.mPosTarget < mPos)) {
				return;
			}
			// Here we want to stop, but we haven't started a halting motion yet.
			mMotion = ACCEL_TO_HALTED;
			// Remaining distance to the final target; braking over it at constant deceleration
			// from mV takes lT = 2 * lDX / mV. Example: mV = -360 and lDX = -5 give lT ≈ 0.028 s
			// and mA ≈ 12960.
			float lDX = mMotion.mPosTarget - mPos;
			// Standing still: the halt starts right away.
			if (0 == mV) {
				mMotion.mA = mMDValid.getData().mATargetAbs;
				mMotion.mTTarget = sT;
			}
			else {
				float lT = 2.0f * lDX / mV;
				// Already at or past the target: brake within about 1 ms.
				if (lT <= 0) {
					mMotion.mA = - 1000 * mV;
					mMotion.mTTarget = sT + 0.001;
				}
				else {
					mMotion.mA = - mV / lT;
					mMotion.mTTarget = sT + lT;
				}
			}
		}
		
	}

	/**
	 * Starts ACCEL_TO_HALTED when moving in positive direction (or standing)
	 * and the position has reached the motion's mPosTarget.
	 */
	class XUpperLimitPostion extends BMotionStarter {

		@Override
		void startupCheck() {
			if ((mV < 0 || mMotion.mPosTarget > mPos)) {
				return;
			}
			// Here we want to stop, but we haven't started a halting motion yet.
			mMotion = ACCEL_TO_HALTED;
			// Mirror of the lower limit: e.g. mV = 360 with 5 units left gives lT ≈ 0.028 s and mA
			// ≈ -12960.
			float lDX = mMotion.mPosTarget - mPos;
			if (0 == mV) {
				mMotion.mA = - mMDValid.getData().mATargetAbs;
				mMotion.mTTarget = sT;
			}
			else {
				float lT = 2.0f * lDX / mV;
				if (lT <= 0) {
					mMotion.mA = - 1000 * mV;
					mMotion.mTTarget = sT + 0.001;
				}
				else {
					mMotion.mA = - mV / lT;
					mMotion.mTTarget = sT + lT;
				}
			}
		}
		
	}

	
	
	/**
	 * Decides, before a phase integrates, whether the controller moves on to the next phase.
	 */
	abstract class BMotionStarter {
		
		abstract void startupCheck();
		
	}
	
	

	/**
	 * One phase of a trajectory; its targets describe the time, position and speed at which it
	 * should end.
	 */
	abstract class BMotion {
		
		volatile BMotion        mNextMotion = null;
		volatile BMotionStarter mNextMotionStarter = null;
		volatile double         mTTarget = 0;          // time of arrival at mPosTarget
		volatile float          mPosTarget = 0;
		volatile float          mVTarget = 0;
		volatile float          mA = 0;
		
		
		
		/**
		 * Per-tick step. The starter may replace mMotion first, which is why update is called on
		 * mMotion rather than on this. The correction offset is then added to give mPosTotal and
		 * mVTotal, and power is computed from them.
		 */
		void nextMotionStartupCheckAndUpdate() {
			if (null != mNextMotionStarter) mNextMotionStarter.startupCheck();
			mMotion.update();
			if (null != mMotionCorrection) mMotionCorrection.updateCorrection();
			mPosTotal = mPos + mPosCorrection;
			mVTotal = mV + mVCorrection;
			determinePower();
		}
		
		
		abstract void update();
		
		abstract void updateCorrection();
		
		abstract void determinePower();
		
		abstract boolean isMoving();
		
		
		/**
		 * Position controller shared by the phases; the error is the planned total position minus
		 * the measured tacho count. Gains are scaled by the nominal tick over the averaged tick,
		 * so an average of 8 ms halves them. aKI moves the base power that fraction of the way
		 * toward the new output each tick.
		 */
		void determinePower(float aKP, float aKI, float aKD) {
			float lError = mPosTotal - mPosIs;
			// An error above 10 that persists for more than 2 s of accumulated ticks floats the
			// motor and marks it stalled; halving lets short spikes decay.
			if (Math.abs(lError) > ERROR_LIMIT) {
				mErrorTime += sDT;
				if (mErrorTime > MAX_ERROR_TIME) {
					mMotion = FLOAT_MOTION;
					mErrorTime = 0;
					mIsStalled = true;
					return;
				}
			}
			else {
				mErrorTime *= 0.5f;
			}
			mDTAverage = 0.75F * mDTAverage + 0.25F * sDT;
			float lDTFactor = UPDATE_PERIOD_SEC / mDTAverage;
			mError1 = 0.375f * mError1  + 0.625f * lError;
			mError2 = 0.75f * mError2 + 0.25f * lError;
			float lPNew = mPowerBase + (aKP * mError1 + aKD * (mError1 - mError2)) * lDTFactor;
			mPowerBase = clipPower(mPowerBase + aKI * (lPNew - mPowerBase));
			mPowerOut = clipPower(lPNew);
		}

	}

	
	
	/**
	 * Unpowered motor. The planned position follows the measured one through a low-pass filter,
	 * e.g. planned 0 and measured 10 give 2, so a later command starts near the real position and
	 * speed.
	 */
	class XFloatMotion extends BMotion {

		@Override
		void update() {
			float lPosPrev = mPos;
			mPos = (float) (0.8f * mPos + 0.2f * mPosIs);
			if (mDT > 0) {
				mV = (mPos - lPosPrev) / mDT;
			}
		}
		
		
		@Override
		void updateCorrection() { }


		@Override
		void determinePower() {
			mPowerOut = 0;
		}



		@Override
		boolean isMoving() {
			// Counts as moving above 2 units per second.
			return Math.abs(mV) > 2;
		}

	}

	

	/**
	 * Holds the planned position under PID control.
	 */
	class XHaltedMotion extends BMotion {
		
		volatile double mTLastHalted = 0;
		
		@Override
		void update() {
			// sTLast differs from the last halted update on the first tick in this phase or after
			// a gap. That opens a 0.1 s window with the first gain set before the second set takes
			// over.
			if (sTLast != mTLastHalted) {  // set new target, after update interruption
				mTTarget = sT + 0.1;
			}
			mTLastHalted = sT;
		}
		
		
		@Override
		void updateCorrection() { }


		@Override
		void determinePower() {
			if (sT < mTTarget) {
				determinePower(mPIDs[0], mPIDs[1], mPIDs[2]);
			}
			else {
				determinePower(mPIDs[3], mPIDs[4], mPIDs[5]);
			}
		}



		@Override
		boolean isMoving() {
			return false;
		}

	}

	

	/**
	 * Constant acceleration integrated with the trapezoid rule. Example: from 0 at 6000 over 0.004
	 * s, speed becomes 24 and position advances 0.048.
	 */
	class XAcceleratedMotion extends BMotion {

		@Override
		void update() {
			float lVPrev = mV;
			mV += mA * mDT;
			mPos += 0.5f * (lVPrev + mV) * mDT;
		}


		/**
		 * Same integration applied to the correction offset, with its own step length.
		 */
		@Override
		void updateCorrection() {
			float lVPrev = mVCorrection;
			mVCorrection += mA * mDTCorrection;
			mPosCorrection += 0.5f * (lVPrev + mVCorrection) * mDTCorrection;
		}

		
		@Override
		void determinePower() {
			determinePower(mPIDs[0], mPIDs[1], mPIDs[2]);
		}



		@Override
		boolean isMoving() {
			return true;
		}

	}

	

	/**
	 * Constant speed; the speed is set when the previous phase hands over.
	 */
	class XUniformMotion extends BMotion {

		@Override
		void update() {
			mPos += mV * mDT;
		}


		@Override
		void updateCorrection() { }


		@Override
		void determinePower() {
			determinePower(mPIDs[0], mPIDs[1], mPIDs[2]);
		}



		@Override
		boolean isMoving() {
			return true;
		}

	}

	
	
	/**
	 * UNDEFINED falls into the default case of initializeNewMotion and floats the motor.
	 */
	enum EMotionType {
		UNDEFINED,
		FLOATING, 
		HALTED,
		UNLIMITED, 
		TIME_LIMITED, 
		POS_LIMITED,
	}
	
	
	

	/**
	 * Narrows the return types of the generation methods to XMotionData so callers need no casts.
	 */
	static class XMotionData extends Generation<MotionData> {

		XMotionData(MotionData aData) {
			super(aData);
		}
		
		@Override
		public XMotionData getNext() {
			return (XMotionData) super.getNext();
		}
		
		@Override
		public XMotionData getNextAndRelease() {
			return (XMotionData) super.getNextAndRelease();
		}

		@Override
		public XMotionData getNew() {
			return (XMotionData) super.getNew();
		}

		@Override
		public XMotionData getNew(MotionData aData) {
			return (XMotionData) super.getNew(aData);
		}

		@Override
		protected XMotionData newInstance(MotionData aData) {
			return new XMotionData(aData);
		}
		
	}
	
	
	
	
	static class MotionData implements Generation.IData<MotionData> {

		volatile int        mMotionCount;
		volatile EMotionType mMotionType;
		volatile float      mZeroPos;
		volatile float      mVTargetAbs;
		volatile float      mATargetAbs;
		volatile float      mVStartRegular;
		volatile float      mTStopCorrection;
		/**
		 * A distance for POS_LIMITED and a duration in seconds for TIME_LIMITED.
		 */
		volatile float      mTarget;
		volatile boolean    mTargetIsRelative;
		volatile boolean    mForward;
		
		/**
		 * New data starts at speed 360 and acceleration 6000 with a relative target.
		 */
		MotionData() {
			mMotionCount      = 0;
			mMotionType       = null;
			mZeroPos          = 0; 
			mVTargetAbs       = 360;
			mATargetAbs       = 6000;
			mVStartRegular    = 0;
			mTStopCorrection  = 0;
			mTarget       	  = 0;
			mTargetIsRelative = true;
			mForward          = true;
		}
		
		/**
		 * Copies every field; getCopy builds a fresh instance from it.
		 */
		@Override
		public void copyDataFrom(MotionData aData) {
			mMotionCount      = aData.mMotionCount;
			mMotionType       = aData.mMotionType;
			mZeroPos          = aData.mZeroPos;
			mVTargetAbs       = aData.mVTargetAbs;
			mATargetAbs       = aData.mATargetAbs;
			mVStartRegular    = aData.mVStartRegular;
			mTStopCorrection  = aData.mTStopCorrection;
			mTarget       	  = aData.mTarget;
			mTargetIsRelative = aData.mTargetIsRelative;
			mForward          = aData.mForward;
		}

		@Override
		public MotionData getCopy() {
			MotionData lCopy = new MotionData();
			lCopy.copyDataFrom(this);
			return lCopy;
		}
		
	}
	
	
	
	/**
	 * Same narrowing for the data set that covers all ports.
	 */
	static class XMotionDataSet extends Generation<MotionDataSet> {
		
		XMotionDataSet(MotionDataSet aData) {
			super(aData);
		}

		@Override
		public XMotionDataSet getNew() {
			return (XMotionDataSet) super.getNew();
		}

		@Override
		public XMotionDataSet getNextAndRelease() {
			return (XMotionDataSet) super.getNextAndRelease();
		}
		
		@Override
		public XMotionDataSet getNext() {
			return (XMotionDataSet) super.getNext();
		}

		@Override
		public XMotionDataSet getNew(MotionDataSet aData) {
			return (XMotionDataSet) super.getNew(aData);
		}

		@Override
		protected XMotionDataSet newInstance(MotionDataSet aData) {
			return new XMotionDataSet(aData);
		}

	}
	
	
	
	/**
	 * One XMotionData reference per port; the controller skips null entries.
	 */
	static class MotionDataSet implements Generation.IData<MotionDataSet> {

		volatile VolatileRefArray<XMotionData> mMDArray;
		
		MotionDataSet() {
			mMDArray = new VolatileRefArray<XMotionData>(D.MOTOR_PORT_NUMBER, new XMotionData[0]);
		}

		/**
		 * Copies references only, so a new set shares the unchanged motors' data with its
		 * predecessor.
		 */
		@Override
		public void copyDataFrom(MotionDataSet aData) {
			for (int i=0; i<D.MOTOR_PORT_NUMBER; i++) {
				mMDArray.set(i, aData.mMDArray.get(i));
			}
		}
		
		@Override
		public MotionDataSet getCopy() {
			MotionDataSet lCopy = new MotionDataSet();
			lCopy.copyDataFrom(this);
			return lCopy;
		}

	}
	
	
	
	static class ControllerRunnable implements XTimedThread.Runnable {
		
		@Override
		public void init() { }


		@Override
		public void runTimed() {
			// After stopSession's request, every tick returns here without touching the motors
			// until startSession clears the flag.
			if (sStopController) {
				sControllerHalted = true;
				return;
			}
			// Jumps straight to the newest published set, then hands each motor its data; a motor
			// without an entry keeps its current data.
			if (sMDSValid.hasNext()) {
				do {
					sMDSValid = sMDSValid.getNextAndRelease();
				} while (sMDSValid.hasNext());
				for (int i=0; i<D.MOTOR_PORT_NUMBER; i++) {
					XMotionData lMD = sMDSValid.getData().mMDArray.get(i);
					if (null != lMD) sMotors[i].mMDReady = lMD;
				}
			}
			sTLast = sT;
			sT = 0.001 * sTimer.currentTimeMillis();
			sDT = (float) (sT - sTLast);
			// A tick where the clock did not advance is skipped, so no phase integrates over zero
			// or negative time.
			if (sDT <= 0) return;
			// All tachos are read before any computation and all powers are written afterward, so
			// every motor in one tick uses samples taken close together.
			for (CMotor lMotor : sMotors) {
				lMotor.readCurrentPosition();
			}
			for (CMotor lMotor : sMotors) {
				lMotor.updateState();
			}
			for (CMotor lMotor : sMotors) {
				lMotor.setPower();
			}
		}
		

		@Override
		public void terminate() {  }
		


		@Override
		public void shutdown() { 
			for (CMotor lMotor : sMotors) {
				lMotor.releaseControl();
			}
		}
		
	}
	
		
		
	/**
	 * Compares each interval with the expected 10 ms. A 12 ms interval gives lTD = 0.2 and a value
	 * of 1.8, which is blended in with weight 0.02.
	 */
	static class TimeDilatationRunnable implements XTimedThread.Runnable {

		@Override
		public void init() {
			sTDLastMillis = System.currentTimeMillis();
		}

		
		@Override
		public void runTimed() {
			long lMillis = System.currentTimeMillis();
			float lTD = ((lMillis - sTDLastMillis) / TD_UPDATE_DELAY_F) - 1.0f;
			sTimeDilatation = 0.98f * sTimeDilatation + 0.02f * (1 + 4 * lTD);
			XTimedThread.setTimeDilatation(sTimeDilatation);
			sTDLastMillis = lMillis;
		}

		
		@Override
		public void terminate() { }

		
		@Override
		public void shutdown() { }
		
	}
	
	
	
	private static class SessionDataManager implements ISessionData {

		@Override
		public String getKey() {
			return "CMotor.SessionDataManager";
		}

		@Override
		public void stopSession() {
			// Waits for the controller to acknowledge the stop before releasing the motors, so no
			// tick writes power after they are floated. Any exception, including interruption, is
			// swallowed.
			try {
				sStopController = true;
				while (! sControllerHalted ) { 
					Thread.sleep(1);
				}
				for (CMotor lMotor : sMotors) {
					lMotor.releaseControl();
				}
			} catch (Exception e) { }
		}

		@Override
		public ISessionData resetSession() {
			// Only motors that had been initialized are initialized again, which sets their zero
			// point to the current tacho count.
			for (CMotor lMotor : sMotors) {
				boolean lUsable = (null != lMotor.mMDReady);
				lMotor.initInstanceVariables();
				if (lUsable) lMotor.initialize();
			}
			return this;
		}

		@Override
		public void startSession() {
			// Restarts the controller clock at the current time with sDT 0 and clears both stop
			// flags so ticks resume.
			sTimeDilatation = 1.0f;
			sTDLastMillis = sTimer.currentTimeMillis();
			sT = 0.001 * sTDLastMillis;
			sTLast = sT;
			sDT = 0;
			sStopController = false;
			sControllerHalted = false;
		}
		
	}
	
}
