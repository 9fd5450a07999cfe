/*
 * Runs closed-loop position control for every motor port from one periodic controller thread.
 * Client threads group motor commands in an XTransaction, edit a shared write buffer, and publish
 * it through the sGateMDS gate on commit. On each cycle the controller picks up the published
 * commands, plans a chain of motion segments per motor (accelerate, cruise, brake, hold or float)
 * and integrates the planned position along it. It then drives the motor adapter with a PID output
 * based on the gap between planned and measured tacho counts. A session needs getMotor for each
 * motor used, then initSession and startSession; transactions lock motors, queue in FIFO order
 * when a motor is busy, and are woken by commit.
 */
package org.jallelin.robot.core;

import org.jallelin.robot.adapter.XAdapter;
import org.jallelin.robot.defs.D;
import org.jallelin.robot.defs.EMotorPort;
import org.jallelin.robot.defs.IAdapterFactory;
import org.jallelin.robot.defs.IMotorAdapter;
import org.jallelin.robot.defs.ITimerAdapter;
import org.jallelin.robot.util.TGate;
import org.jallelin.robot.util.TICloneable;
import org.jallelin.robot.util.XTimedThread;

/**
 * The ControllerThread continuously checks the current motor rotation positions. According to the
 * user-defined target conditions this thread adjusts the power to the motor and provides the
 * internal motion state data for access by asynchronous thread. The device driver modules are
 * called by the ControllerThread, hiding the differences of various hardware implementations.
 */
public class CMotor {

  /**
   * Position error, in tacho units, above which time starts to count towards a stall in
   * determinePower.
   */
  private static final float ERROR_LIMIT = 10.0f;
  /**
   * Seconds of accumulated over-limit error after which a motor is marked stalled and set to
   * floating.
   */
  private static final float MAX_ERROR_TIME = 2.0f;
  /**
   * Lower clamp for target speed in setTargetSpeed, so a plan never divides by a zero speed.
   */
  static final float V_MIN = 0.1f;
  static final float A_MIN = 0.1f;
  /**
   * Taken from port A's adapter in the static initializer and used as the speed cap for every
   * port.
   */
  static final float V_MAX;
  static final float A_MAX = 6000.0f;
  /**
   * Bound for clipPower: outputs are clipped to the range -100 to 100.
   */
  static final float P_MAX = 100.0f;
  /**
   * Marks a motion or command ID that has not been set yet; an XMotionData starts with this motion
   * ID.
   */
  private static final int NOT_INITIALIZED = -1;
  private static final int UPDATE_PERIOD = 4;
  private static final int UPDATE_MIN_DELAY = 2;
  /**
   * Nominal cycle length in seconds (4 ms gives 0.004), used by determinePower to scale the P and
   * D terms when real cycles run longer or shorter.
   */
  private static final float UPDATE_PERIOD_SEC = (float) UPDATE_PERIOD * 1e-3f;
  private static final int CONTROLLER_THREAD_PRIORITY = 8;
  /**
   * Client threads edit sMDSWrite and publish it through this gate; the controller thread reads
   * the published set into sMDSRead, and each motor's mMDRead points into that set.
   */
  private static final TGate<XMotionDataSet> sGateMDS = new TGate<XMotionDataSet>(XMotionDataSet.PROTOTYPE);
  private static final XMotionDataSet sMDSWrite = new XMotionDataSet();
  private static volatile XMotionDataSet sMDSRead = null;
  private static final CMotor[] sMotors;
  private static final XTimedThread sThread;
  private static final ITimerAdapter sTimer;
  /**
   * Time in seconds of the current cycle, with sTLast the previous one and sDT their gap; only
   * initSession and the controller thread write them.
   */
  private static double sT = 0.0;
  private static double sTLast = 0.0;
  private static float sDT = 0.0f;

  static {
    {
      final IAdapterFactory factory = XAdapter.getFactory();
      // Every port shares port A's maximum speed.
      V_MAX = factory.getMotorAdapter(EMotorPort.A).getMaxSpeed();
      // Publishes the initial buffer so sMDSRead is set before any motor reads from it.
      sGateMDS.write(sMDSWrite);
      sMDSRead = sGateMDS.read();
      sMotors = new CMotor[D.MOTOR_PORT_NUMBER];
      for (EMotorPort port : EMotorPort.values()) {
        // Each motor takes its mMDWrite from sMDSWrite in its constructor, so sMDSWrite must
        // already exist here.
        sMotors[port.ordinal()] = new CMotor(port, factory.getMotorAdapter(port));
      }
      sTimer = factory.getTimerAdapter();
      sT = 0.0;
      sTLast = 0.0;
      // The thread is created paused and then started, so no control cycle runs until startSession
      // or resumeSession resumes it; as a daemon it does not keep the JVM alive.
      sThread = new XTimedThread("Motor Controller Thread", new ControllerRunnable());
      sThread.addDependency(D.SESSION_DATA_READER_KEY, 1);
      sThread.setPriority(CONTROLLER_THREAD_PRIORITY);
      sThread.setDaemon(true);
      sThread.setTimeouts(UPDATE_PERIOD, UPDATE_MIN_DELAY, 0);
      sThread.pause();
      sThread.start();
    }
  }

  /**
   * Initializes a motor lazily on first request. cm.getClass() is CMotor.class here, so this lock
   * is the same monitor the static synchronized session methods use, and initialization cannot
   * interleave with them.
   */
  public static CMotor getMotor(EMotorPort port) {
    final CMotor cm = sMotors[port.ordinal()];
    synchronized (cm.getClass()) {
      // mMDRead is the prototype with motion ID -1 until initialize points it at a published
      // record whose motion ID is 0.
      if (NOT_INITIALIZED == cm.mMDRead.mMotionID) {
        cm.initialize();
      }
    }
    return cm;
  }

  /**
   * Initializes the motor modules. Motors that already have been initialized are initialized
   * again. The session must be initialized, before the session can be started.
   * @see CMotor#pauseSession()
   * @see CMotor#startSession()
   * @see CMotor#stopSession()
   */
  public static synchronized void initSession() {
    // The first control cycle's interval starts now, also on a timer that does not start at 0.
    sT = 1e-3 * sTimer.currentTimeMillis();
    // A zero sTLast lets the controller's first cycle compute sDT from the session start time.
    sTLast = 0.0;
    sDT = 0.0f;
    for (CMotor cm : sMotors) {
      // mCurrentMotionID is set only after the controller has taken a motion, so only motors that
      // already ran are re-initialized here; the others go back to the uninitialized state and are
      // initialized by their next getMotor call.
      final boolean isInitialized = (NOT_INITIALIZED != cm.mCurrentMotionID);
      cm.initInstanceVariables();
      if (isInitialized) {
        cm.initialize();
      }
    }
    // Drops locks still held by transactions from an earlier session so new transactions can
    // start.
    for (int i = 0; i < D.MOTOR_PORT_NUMBER; ++i) {
      XTransaction.sMotorIsLocked[i] = false;
    }
  }

  /**
   * Starts the session by resuming the motor controller thread.
   * @see CMotor#initSession()
   * @see CMotor#pauseSession()
   * @see CMotor#stopSession()
   */
  public static synchronized void startSession() {
    sThread.resume();
  }

  /**
   * Pauses the session without floating the motors.
   * @see CMotor#initSession()
   * @see CMotor#startSession()
   * @see CMotor#resumeSession()
   * @see CMotor#stopSession()
   */
  public static synchronized void pauseSession() {
    sThread.pause();
  }

  /**
   * Resumes a paused session.
   * @see CMotor#initSession()
   * @see CMotor#startSession()
   * @see CMotor#pauseSession()
   * @see CMotor#stopSession()
   */
  public static synchronized void resumeSession() {
    sThread.resume();
  }

  /**
   * Stops the session and stops all motors (modes=FLOAT, power=0)
   * @see CMotor#initSession()
   * @see CMotor#startSession()
   * @see CMotor#pauseSession()
   * @see CMotor#resumeSession()
   */
  public static synchronized void stopSession() {
    // Pausing before releasing control keeps a running cycle from setting power again after the
    // motors were floated.
    sThread.pause();
    for (CMotor cm : sMotors) {
      cm.releaseControl();
    }
  }

  public static synchronized void terminateSession() {
    sThread.terminate();
  }

  /**
   * Segment objects are reused for every plan; initializeNewMotion and the constructor link them
   * into chains through mNextMotion and mNextMotionStarter.
   */
  private final XFloatMotion FLOAT_MOTION = new XFloatMotion();
  private final XHaltedMotion HALTED_MOTION = new XHaltedMotion();
  private final XAcceleratedMotion ACCEL_TO_TARGET = new XAcceleratedMotion();
  private final XAcceleratedMotion ACCEL_TO_HALTED = new XAcceleratedMotion();
  private final XAcceleratedMotion SLOW_DOWN = new XAcceleratedMotion();
  private final XUniformMotion PAUSE_MOTION = new XUniformMotion();
  private final XAcceleratedMotion CORRECTION_1 = new XAcceleratedMotion();
  private final XAcceleratedMotion CORRECTION_2 = new XAcceleratedMotion();
  private final XUniformMotion UNIFORM_MOTION = new XUniformMotion();
  private final XUpperLimitPosition UPPER_LIMIT_POSITION = new XUpperLimitPosition();
  private final XLowerLimitPosition LOWER_LIMIT_POSITION = new XLowerLimitPosition();
  private final XTimeLimit TIME_LIMIT = new XTimeLimit();
  private final int mPort;
  private final IMotorAdapter mMotorAdapter;
  /**
   * Gains from the adapter: indices 0 to 2 are used while moving and during the stop pulse,
   * indices 3 to 5 while holding, so at least six values are needed.
   */
  private final float[] mPIDs;
  /**
   * This motor's record inside sMDSWrite, edited by client threads; mMDRead is the published copy
   * the controller thread works from.
   */
  private final XMotionData mMDWrite;
  private XMotionData mMDRead;
  /**
   * Start time and step of the current integration; a segment hand-over moves them so the new
   * segment integrates only the part of the cycle after its start.
   */
  private double mTLast;
  private double mTLastCorrection;
  private float mDT;
  private float mDTCorrection;
  /**
   * Planned position and speed of the regular motion, in tacho units; the ...Correction fields
   * hold a separate overlay that the corrected stop ramps away.
   */
  private float mPos;
  private float mPosCorrection;
  private float mV;
  private float mVCorrection;
  /**
   * Measured tacho count, read once per cycle while all counts are frozen.
   */
  private float mPosIs;
  private float mPowerOut;
  /**
   * Slowly adapting integral-like power level that the PID output is built on.
   */
  private float mPowerBase;
  private float mError1;
  private float mError2;
  private float mErrorTime;
  private float mDTAverage;
  private float mZeroPos;
  /**
   * Absolute end time for a time-limited motion or absolute target position for a relative
   * position-limited motion, so a re-plan can work out what is left.
   */
  private double mCurrentTargetAbsolute;
  private XTransaction.MotorCallback mCallback;
  private long mExternalMotionID;
  private long mCommandID;
  /**
   * mLatestMotionID is written at commit by the client thread and mCurrentMotionID by the
   * controller; isMoving compares them to see commands not yet taken.
   */
  private volatile long mLatestMotionID;
  private volatile long mCurrentMotionID;
  private volatile BMotion mMotion;
  private volatile BMotion mMotionCorrection;
  private volatile boolean mIsStalled;
  private volatile float mVTotal;
  /**
   * Planned total position and speed (regular plus correction), volatile so client threads reading
   * getPosition and getSpeed see the controller's values.
   */
  private volatile float mPosTotal;

  private CMotor(EMotorPort port, IMotorAdapter mMotorAdapter) {
    this.mPort = port.ordinal();
    this.mMotorAdapter = mMotorAdapter;
    this.mPIDs = mMotorAdapter.getPIDParameters();
    this.mMDWrite = sMDSWrite.getMDReference(this.mPort);
    // Fixed links: braking ends in holding once its time is reached, a pause leads into the move
    // towards the target, and the first correction stage leads to the second; the other links are
    // set per plan.
    this.ACCEL_TO_HALTED.mNextMotion = this.HALTED_MOTION;
    this.ACCEL_TO_HALTED.mNextMotionStarter = this.TIME_LIMIT;
    this.SLOW_DOWN.mNextMotionStarter = this.TIME_LIMIT;
    this.PAUSE_MOTION.mNextMotion = this.ACCEL_TO_TARGET;
    this.PAUSE_MOTION.mNextMotionStarter = this.TIME_LIMIT;
    this.CORRECTION_1.mNextMotion = this.CORRECTION_2;
    this.initInstanceVariables();
  }

  /**
   * Resets all planning state; mDTAverage starts at the nominal period so the first dtFactor is 1.
   */
  private void initInstanceVariables() {
    this.mMDRead = XMotionData.PROTOTYPE;
    this.mTLast = 0.0;
    this.mTLastCorrection = 0.0;
    this.mDT = 0.0f;
    this.mDTCorrection = 0.0f;
    this.mPos = 0.0f;
    this.mPosCorrection = 0.0f;
    this.mV = 0.0f;
    this.mVCorrection = 0.0f;
    this.mPosIs = 0.0f;
    this.mPowerOut = 0.0f;
    this.mPowerBase = 0.0f;
    this.mError1 = 0.0f;
    this.mError2 = 0.0f;
    this.mErrorTime = 0.0f;
    this.mDTAverage = UPDATE_PERIOD_SEC;
    this.mZeroPos = 0.0f;
    this.mCurrentTargetAbsolute = 0.0;
    this.mCallback = null;
    this.mExternalMotionID = 0L;
    this.mCommandID = NOT_INITIALIZED;
    this.mLatestMotionID = NOT_INITIALIZED;
    this.mCurrentMotionID = NOT_INITIALIZED;
    this.mMotion = null;
    this.mMotionCorrection = null;
    this.mIsStalled = false;
    this.mVTotal = 0.0f;
    this.mPosTotal = 0.0f;
  }

  protected IMotorAdapter getAdapter() {
    return this.mMotorAdapter;
  }

  /**
   * Starts the planned position at the measured tacho count so the first PID error is zero, then
   * publishes a HALTED record with motion ID 0 at once, which also marks the motor as initialized
   * for getMotor.
   */
  private void initialize() {
    this.mMotorAdapter.startControl();
    this.mZeroPos = this.mMotorAdapter.getTachoCount();
    this.mPos = this.mZeroPos;
    this.mPosTotal = this.mZeroPos;
    // Resetting from the prototype drops any speed, acceleration or target left from an earlier
    // session.
    this.mMDWrite.copyDataFrom(XMotionData.PROTOTYPE);
    this.mMDWrite.mMotionType = EMotionType.HALTED;
    this.mMDWrite.mMotionID = 0L;
    this.mMDRead = sGateMDS.write(sMDSWrite).getMDReference(this.mPort);
    // Leaves the write buffer's command ID one above the value just published.
    ++this.mMDWrite.mCommandID;
  }

  private void readCurrentPosition() {
    // Uninitialized motors are skipped, so only ports in use are read.
    if (NOT_INITIALIZED != this.mMDRead.mMotionID) {
      this.mPosIs = this.mMotorAdapter.getTachoCount();
    }
  }

  /**
   * Each motor starts the cycle with the shared time step; a new command ID means a commit
   * happened and the plan is rebuilt before the current segment advances.
   */
  private void updateState() {
    if (this.mMDRead.mMotionID == NOT_INITIALIZED) {
      return;
    }
    this.mTLast = sTLast;
    this.mTLastCorrection = sTLast;
    this.mDT = sDT;
    this.mDTCorrection = sDT;
    if (this.mCommandID != this.mMDRead.mCommandID) {
      this.initializeNewMotion();
    }
    if (null != this.mMotion) {
      this.mMotion.nextMotionStartupCheckAndUpdate();
    }
  }

  /**
   * Turns the published record into a segment chain starting from the current planned state (mPos,
   * mV at time sTLast).
   */
  private void initializeNewMotion() {
    // Same motion ID with a new command ID is a commit that started no new motion, such as a speed
    // change. It keeps the current plan when another transaction committed or the motor is halted
    // or floating; otherwise it re-plans the running motion with the new parameters.
    if (this.mCurrentMotionID == this.mMDRead.mMotionID) {
      if (this.mCallback != this.mMDRead.mCallback || this.mMotion == this.HALTED_MOTION
          || this.mMotion == this.FLOAT_MOTION) {
        this.mCommandID = this.mMDRead.mCommandID;
        return;
      }
    } else {
      // A new motion ends the previous one: its transaction is told the external ID it finished,
      // and the plan restarts from the total position and speed with the correction overlay folded
      // in.
      if (null != this.mCallback) {
        this.mCallback.motionTerminated(this.mExternalMotionID);
      }
      this.mCallback = this.mMDRead.mCallback;
      this.mExternalMotionID = this.mMDRead.mExternalMotionID;
      this.mIsStalled = false;
      this.mPos = this.mPosTotal;
      this.mPosCorrection = 0.0f;
      this.mV = this.mVTotal;
      this.mVCorrection = 0.0f;
      this.mMotionCorrection = null;
    }
    switch (this.mMDRead.mMotionType) {
      case FLOATING: {
        this.mMotion = this.FLOAT_MOTION;
        break;
      }
      case HALTED: {
        this.mMotion = this.HALTED_MOTION;
        break;
      }
      case UNLIMITED: {
        // Example: at rest with target 360 and acceleration 720, the ramp lasts 0.5 s and covers
        // 0.5*(0+360)*0.5 = 90, then uniform motion runs without a starter, so it never ends on
        // its own.
        final float target = (this.mMDRead.mForward ? this.mMDRead.mVTargetAbs : -this.mMDRead.mVTargetAbs);
        this.UNIFORM_MOTION.mNextMotionStarter = null;
        this.UNIFORM_MOTION.mVTarget = target;
        if (this.mV == target) {
          this.mMotion = this.UNIFORM_MOTION;
        } else {
          final float dv = target - this.mV;
          this.ACCEL_TO_TARGET.mA = ((dv > 0.0f) ? this.mMDRead.mATargetAbs : -this.mMDRead.mATargetAbs);
          final float dtAccel = dv / this.ACCEL_TO_TARGET.mA;
          this.ACCEL_TO_TARGET.mTTarget = sTLast + dtAccel;
          this.ACCEL_TO_TARGET.mPosTarget = this.mPos + 0.5f * (this.mV + target) * dtAccel;
          this.ACCEL_TO_TARGET.mVTarget = target;
          this.ACCEL_TO_TARGET.mNextMotionStarter = this.TIME_LIMIT;
          this.ACCEL_TO_TARGET.mNextMotion = this.UNIFORM_MOTION;
          this.mMotion = this.ACCEL_TO_TARGET;
        }
        break;
      }
      case TIME_LIMITED: {
        // On a re-plan the remaining time comes from the stored absolute end; on a new motion the
        // end is fixed as now plus the duration.
        if (this.mCurrentMotionID == this.mMDRead.mMotionID) {
          this.mMDRead.mTarget = (float) (this.mCurrentTargetAbsolute - sTLast);
        } else {
          this.mCurrentTargetAbsolute = sTLast + this.mMDRead.mTarget;
        }
        // dtBrake is the time needed to stop from the current speed at the target acceleration.
        final float dtBrake = (this.mV < 0.0f) ? (-this.mV / this.mMDRead.mATargetAbs) : (this.mV / this.mMDRead.mATargetAbs);
        // Accelerate to target speed, cruise, then brake. dtUniform here is the braking time from
        // target speed. Example from rest with speed 360, acceleration 720 and 2 s: ramp 0.5 s to
        // 90, cruise 1.0 s to 450, brake 0.5 s ending at 540.
        if (this.mMDRead.mTarget > dtBrake) {
          this.ACCEL_TO_TARGET.mNextMotionStarter = this.TIME_LIMIT;
          this.ACCEL_TO_TARGET.mVTarget = (this.mMDRead.mForward ? this.mMDRead.mVTargetAbs : -this.mMDRead.mVTargetAbs);
          final float dv1 = this.ACCEL_TO_TARGET.mVTarget - this.mV;
          this.ACCEL_TO_TARGET.mA = ((dv1 < 0.0f) ? -this.mMDRead.mATargetAbs : this.mMDRead.mATargetAbs);
          final float dtAccel = dv1 / this.ACCEL_TO_TARGET.mA;
          final float dtUniform = this.mMDRead.mVTargetAbs / this.mMDRead.mATargetAbs;
          final float dtCoast = this.mMDRead.mTarget - dtAccel - dtUniform;
          // Example: a 0.6 s motion gives dtCoast = -0.4, so ramp and brake each shrink by 0.2 s;
          // the motor ramps 0.3 s to speed 216 and brakes 0.3 s, covering 64.8 in total.
          if (dtCoast <= 0.0f) { // change dtAccel and dtUniform to prevent from negative dtCoast.
            final float correction = 0.5f * dtCoast;
            final float dtAccelNew = dtAccel + correction;
            final float dtUniformNew = dtUniform + correction;
            this.ACCEL_TO_TARGET.mTTarget = sTLast + dtAccelNew;
            this.ACCEL_TO_TARGET.mVTarget = this.mV + this.ACCEL_TO_TARGET.mA * dtAccelNew;
            this.ACCEL_TO_TARGET.mPosTarget = this.mPos + 0.5f * (this.mV + this.ACCEL_TO_TARGET.mVTarget) * dtAccelNew;
            this.ACCEL_TO_TARGET.mNextMotion = this.ACCEL_TO_HALTED;
            this.ACCEL_TO_HALTED.mPosTarget = this.ACCEL_TO_TARGET.mPosTarget + 0.5f * this.ACCEL_TO_TARGET.mVTarget * dtUniformNew;
          } else {
            this.ACCEL_TO_TARGET.mTTarget = sTLast + dtAccel;
            this.ACCEL_TO_TARGET.mPosTarget = this.mPos + 0.5f * (this.mV + this.ACCEL_TO_TARGET.mVTarget) * dtAccel;
            this.ACCEL_TO_TARGET.mNextMotion = this.UNIFORM_MOTION;
            this.UNIFORM_MOTION.mTTarget = this.ACCEL_TO_TARGET.mTTarget + dtCoast;
            this.UNIFORM_MOTION.mPosTarget = this.ACCEL_TO_TARGET.mPosTarget + this.ACCEL_TO_TARGET.mVTarget * dtCoast;
            this.UNIFORM_MOTION.mVTarget = this.ACCEL_TO_TARGET.mVTarget;
            this.UNIFORM_MOTION.mNextMotionStarter = this.TIME_LIMIT;
            this.UNIFORM_MOTION.mNextMotion = this.ACCEL_TO_HALTED;
            this.ACCEL_TO_HALTED.mPosTarget = this.UNIFORM_MOTION.mPosTarget + 0.5f
                * this.ACCEL_TO_TARGET.mVTarget * dtUniform;
          }
          // The braking segment always ends at the motion's end time; its deceleration points
          // against the commanded direction.
          this.ACCEL_TO_HALTED.mTTarget = sTLast + this.mMDRead.mTarget;
          this.ACCEL_TO_HALTED.mA = (this.mMDRead.mForward ? -this.mMDRead.mATargetAbs : this.mMDRead.mATargetAbs);
          this.mMotion = this.ACCEL_TO_TARGET;
        } else { // remaining time too short: brake immediately
          // stopRotation arrives here with zero time left; at rest dtBrake is 0 and the braking
          // segment ends at once and hands over to holding.
          this.ACCEL_TO_HALTED.mTTarget = sTLast + dtBrake;
          this.ACCEL_TO_HALTED.mPosTarget = this.mPos + 0.5f * this.mV * dtBrake;
          this.ACCEL_TO_HALTED.mA = (this.mV < 0.0f ? this.mMDRead.mATargetAbs
              : -this.mMDRead.mATargetAbs);
          this.mMotion = this.ACCEL_TO_HALTED;
        }
        break;
      }
      case POS_LIMITED: { // 0.0f < this.mMDRead.mTStopCorrection ? slow down correction required
        if (this.mCurrentMotionID == this.mMDRead.mMotionID) {
          // During a corrected stop the plan is not rebuilt; only the command ID is recorded
          // below.
          if (0.0f < this.mMDRead.mTStopCorrection) {
            break; // don't update movement data
          }
          // Relative re-plan: remaining distance is the stored absolute target minus the current
          // total position.
          if (this.mMDRead.mTargetIsRelative) {
            this.mMDRead.mTarget = (float) (this.mCurrentTargetAbsolute - this.mPosTotal);
          }
        } else if (this.mMDRead.mTargetIsRelative) {
          this.mCurrentTargetAbsolute = this.mPosTotal + this.mMDRead.mTarget;
        }
        // Absolute targets already include mZeroPos (added in startRotationPosLimited), so the
        // distance is measured against the planned position.
        float dxTarget = this.mMDRead.mTargetIsRelative ? this.mMDRead.mTarget
            : (this.mMDRead.mTarget - this.mPos);
        float xNew = this.mPos, vNew = this.mV;
        double tNew = sTLast;
        // Corrected stop: the current speed is split into the regular speed vStartRegular and a
        // correction part. The correction part is ramped down by CORRECTION_1 and then
        // CORRECTION_2 on its own chain, while SLOW_DOWN brakes the regular part. The normal plan
        // below then starts from the state at CORRECTION_2's end (tNew, vNew, xNew).
        if (0.0f < this.mMDRead.mTStopCorrection) {
          this.mVCorrection = this.mV - this.mMDRead.mVStartRegular;
          this.mV -= this.mVCorrection;
          this.CORRECTION_1.mVTarget = -D.SQRT05_F * this.mVCorrection;
          this.CORRECTION_1.mA = -this.mVCorrection / this.mMDRead.mTStopCorrection;
          // CORRECTION_2 keeps zero speed and position targets, so when it ends the correction
          // overlay returns to zero.
          this.CORRECTION_2.mA = -this.CORRECTION_1.mA;
          final float dtCorrection1 = D.ONE_PLUS_SQRT05_F * this.mMDRead.mTStopCorrection;
          final float dtCorrection2 = D.ONE_PLUS_SQRT2_F * this.mMDRead.mTStopCorrection;
          this.CORRECTION_1.mTTarget = sTLast + dtCorrection1;
          this.CORRECTION_2.mTTarget = sTLast + dtCorrection2;
          this.CORRECTION_1.mPosTarget = D.ONEHALF_MINUS_ONEHALF_SQRT05_F * this.mVCorrection
              * dtCorrection1;
          this.SLOW_DOWN.mA = (this.mV < 0.0f) ? this.mMDRead.mATargetAbs : -this.mMDRead.mATargetAbs;
          final float dtSlowLimit = -this.mV / this.SLOW_DOWN.mA;
          final float dxSlowLimit;
          // If the regular speed reaches zero before the correction ends, the motor pauses at rest
          // until then; otherwise SLOW_DOWN runs until the correction's end at a reduced speed and
          // hands over straight to ACCEL_TO_TARGET.
          if (dtSlowLimit < dtCorrection2) {
            dxSlowLimit = 0.5f * this.mV * dtSlowLimit;
            this.SLOW_DOWN.mTTarget = sTLast + dtSlowLimit;
            this.SLOW_DOWN.mVTarget = 0.0f;
            this.SLOW_DOWN.mPosTarget = this.mPos + dxSlowLimit;
            this.SLOW_DOWN.mNextMotion = this.PAUSE_MOTION;
            this.PAUSE_MOTION.mTTarget = this.CORRECTION_2.mTTarget;
            this.PAUSE_MOTION.mPosTarget = this.SLOW_DOWN.mPosTarget;
          } else {
            this.SLOW_DOWN.mTTarget = this.CORRECTION_2.mTTarget;
            this.SLOW_DOWN.mVTarget = this.mV + this.SLOW_DOWN.mA * dtCorrection2;
            dxSlowLimit = 0.5f * (this.mV + this.SLOW_DOWN.mVTarget) * dtCorrection2;
            this.SLOW_DOWN.mPosTarget = this.mPos + dxSlowLimit;
            this.SLOW_DOWN.mNextMotion = this.ACCEL_TO_TARGET;
          }
          tNew = this.CORRECTION_2.mTTarget;
          vNew = this.SLOW_DOWN.mVTarget;
          xNew = this.SLOW_DOWN.mPosTarget;
          // The distance still to go excludes what the slow-down covers, while the final stop
          // position below still uses xNew plus this reduced distance.
          dxTarget -= dxSlowLimit;
          this.mMotion = this.SLOW_DOWN;
          this.mMotionCorrection = this.CORRECTION_1;
        } else {
          this.mMotion = this.ACCEL_TO_TARGET;
        }
        // Trapezoid planner. dxBrake is the distance to stop from vNew and dxUniform the distance
        // to reach or leave target speed from rest, both v²/2a. dxAccel and dtAccel are chosen so
        // the first segment covers dxAccel + dxUniform in dtAccel + dtUniform, measured in the
        // target direction.
        final float xFac = 0.5f / this.mMDRead.mATargetAbs;
        final float vFac = (dxTarget < 0.0f) ? -1.0f : 1.0f;
        final float dx = dxTarget * vFac;
        final float dxBrake = xFac * vNew * vNew;
        final float dxUniform = xFac * this.mMDRead.mVTargetAbs * this.mMDRead.mVTargetAbs;
        final float dtBrake = (vNew < 0.0f) ? (-vNew / this.mMDRead.mATargetAbs)
            : (vNew / this.mMDRead.mATargetAbs);
        final float dtUniform = this.mMDRead.mVTargetAbs / this.mMDRead.mATargetAbs;
        float dxAccel = 0.0f, dtAccel = 0.0f, dxUniformFinal = 0.0f, vFacNew = 1.0f;
        if (vFac * this.mMDRead.mVTargetAbs * vNew > 0.0f) { // target and new is
          // (maybe) in same
          // direction
          if (dxBrake > dx) { // new destination would be crossed
            dxAccel = dxBrake;
            dtAccel = dtBrake;
            vFacNew = -1.0f;
          } else if (dxBrake > dxUniform) {
            dxAccel = dxBrake - 2.0f * dxUniform;
            dtAccel = dtBrake - 2.0f * dtUniform;
          } else {
            // Slower than target speed: the first segment speeds up, covering dxUniform - dxBrake.
            dxAccel = -dxBrake;
            dtAccel = -dtBrake;
          }
        } else { // new is in backward direction
          // Moving away or at rest: the first segment reverses from -vNew to target speed, taking
          // dtBrake + dtUniform.
          dxAccel = -dxBrake;
          dtAccel = dtBrake;
        }
        // Distance left for cruising after the first segment and the final brake. Example from
        // rest with speed 360, acceleration 720 and target 540: dxUniform = 90, residual = 540 -
        // 180 = 360, so the motor cruises 1.0 s between a 0.5 s ramp and a 0.5 s brake.
        final float dxResidual = (dx - dxAccel) * vFacNew - 2.0f * dxUniform;
        this.ACCEL_TO_TARGET.mVTarget = vFac * vFacNew * this.mMDRead.mVTargetAbs;
        this.ACCEL_TO_TARGET.mA = (this.ACCEL_TO_TARGET.mVTarget - vNew) < 0.0f ? -this.mMDRead.mATargetAbs
            : this.mMDRead.mATargetAbs;
        if (dxResidual > 0.0f) {
          this.ACCEL_TO_TARGET.mNextMotion = this.UNIFORM_MOTION;
          this.ACCEL_TO_TARGET.mNextMotionStarter = this.TIME_LIMIT;
          this.ACCEL_TO_TARGET.mTTarget = tNew + (dtAccel + dtUniform);
          this.ACCEL_TO_TARGET.mPosTarget = xNew + vFac * (dxAccel + vFacNew * dxUniform);
          this.UNIFORM_MOTION.mNextMotion = this.ACCEL_TO_HALTED;
          this.UNIFORM_MOTION.mNextMotionStarter = this.TIME_LIMIT;
          this.UNIFORM_MOTION.mTTarget = this.ACCEL_TO_TARGET.mTTarget + dxResidual
              / this.mMDRead.mVTargetAbs;
          this.UNIFORM_MOTION.mPosTarget = this.ACCEL_TO_TARGET.mPosTarget + vFac
              * vFacNew * dxResidual;
          this.UNIFORM_MOTION.mVTarget = this.ACCEL_TO_TARGET.mVTarget;
          this.ACCEL_TO_HALTED.mTTarget = this.UNIFORM_MOTION.mTTarget + dtUniform;
        } else { // dropped into final brake before reaching maximum speed
          this.ACCEL_TO_TARGET.mNextMotion = this.ACCEL_TO_HALTED;
          this.ACCEL_TO_TARGET.mNextMotionStarter = ((this.ACCEL_TO_TARGET.mVTarget < 0.0f) ? this.LOWER_LIMIT_POSITION
              : this.UPPER_LIMIT_POSITION);
          this.ACCEL_TO_TARGET.mPosTarget = xNew + vFac * (dxAccel + vFacNew * (dxUniform + 0.5f * dxResidual));
        }
        // The stop position is always the start position plus the full requested distance,
        // whatever segments come before.
        this.ACCEL_TO_HALTED.mPosTarget = xNew + dxTarget;
        this.ACCEL_TO_HALTED.mA = (this.ACCEL_TO_TARGET.mVTarget < 0.0f ? this.mMDRead.mATargetAbs
            : -this.mMDRead.mATargetAbs);
        break;
      }
      default: {
        this.mMotion = this.FLOAT_MOTION;
        break;
      }
    }
    // Recording both IDs stops the next cycle from re-planning and lets isMoving see the command
    // as taken.
    this.mCommandID = this.mMDRead.mCommandID;
    this.mCurrentMotionID = this.mMDRead.mMotionID;
  }

  private void setPower() {
    // A released motor keeps the float mode releaseControl set, and no power is written.
    if (null == this.mMotion) {
      return;
    }
    this.mMotorAdapter.setPower(this.mPowerOut);
  }

  private static float clipPower(float powerIn) {
    // Example: 130 gives 100, -130 gives -100, 42 stays 42.
    return (P_MAX < powerIn) ? P_MAX : ((-P_MAX > powerIn) ? -P_MAX : powerIn);
  }

  private void releaseControl() {
    // With mMotion null, updateState stops advancing the plan and setPower writes nothing, so the
    // motor stays floating until a new motion is planned.
    if (null != this.mMotion) {
      this.mMotion = null;
      this.mMotionCorrection = null;
      this.mMotorAdapter.setToFloatMode();
    }
  }

  private void updateMDForCommit(XTransaction.MotorCallback callback) {
    // The command ID changes on every commit, so the controller re-plans even when no motion was
    // started; mLatestMotionID makes isMoving report true until the controller has taken the new
    // motion ID.
    ++this.mMDWrite.mCommandID;
    this.mMDWrite.mCallback = callback;
    this.mMDWrite.mExternalMotionID = callback.getMotionID();
    this.mLatestMotionID = this.mMDWrite.mMotionID;
  }

  public float getPosition() {
    // Positions seen by users are relative to mZeroPos; resetPosition makes the current planned
    // position the new zero.
    return this.mPosTotal - this.mZeroPos;
  }

  public float getInternalPosition() {
    return this.mPosTotal;
  }

  public void resetPosition() {
    this.mZeroPos = this.mPosTotal;
  }

  public float getSpeed() {
    return this.mVTotal;
  }

  public float getTargetSpeed() {
    return this.mMDWrite.mVTargetAbs;
  }

  public void setTargetSpeed(XTransaction xt, float vIn) {
    if (!xt.hasMotorControl(this)) {
      return;
    }
    // Example: -500 becomes 500 and is then capped at V_MAX; values below 0.1 in size become 0.1.
    // It takes effect at commit and re-plans a running motion.
    this.mMDWrite.mVTargetAbs = Math.min(V_MAX, Math.max(V_MIN, Math.abs(vIn)));
  }

  public float getTargetAcceleration() {
    return this.mMDWrite.mATargetAbs;
  }

  public void setTargetAcceleration(XTransaction xt, float aIn) {
    if (!xt.hasMotorControl(this)) {
      return;
    }
    this.mMDWrite.mATargetAbs = Math.min(A_MAX, Math.max(A_MIN, Math.abs(aIn)));
  }

  public float getMaxSpeed() {
    return V_MAX;
  }

  public void setTargetSpeedToMax(XTransaction xt) {
    this.setTargetSpeed(xt, V_MAX);
  }

  public float getMaxAcceleration() {
    return A_MAX;
  }

  public void setTargetAccelerationToMax(XTransaction xt) {
    this.setTargetAcceleration(xt, A_MAX);
  }

  public void setTachoCountCorrectionFactor(float factor) {
    this.mMotorAdapter.setTachoCountCorrectionFactor(factor);
  }

  public void startRotationUnlimited(XTransaction xt, boolean forward) {
    if (!xt.hasMotorControl(this)) {
      return;
    }
    // The transaction's counter is what motion callbacks report back, so motionCompleted waits for
    // the last motion any motor of it started.
    ++xt.mMotionID;
    ++this.mMDWrite.mMotionID;
    this.mMDWrite.mMotionType = EMotionType.UNLIMITED;
    this.mMDWrite.mForward = forward;
  }

  public void startRotationTimeLimited(XTransaction xt, float target_ms, boolean forward) {
    if (!xt.hasMotorControl(this)) {
      return;
    }
    ++xt.mMotionID;
    ++this.mMDWrite.mMotionID;
    this.mMDWrite.mMotionType = EMotionType.TIME_LIMITED;
    // Milliseconds to seconds: 1500 becomes 1.5.
    this.mMDWrite.mTarget = 0.001f * target_ms;
    this.mMDWrite.mForward = forward;
  }

  public void startRotationPosLimited(XTransaction xt, float target, boolean relative) {
    if (!xt.hasMotorControl(this)) {
      return;
    }
    ++xt.mMotionID;
    ++this.mMDWrite.mMotionID;
    this.mMDWrite.mMotionType = EMotionType.POS_LIMITED;
    this.mMDWrite.mTStopCorrection = 0.0f; // no correction is default
    // Absolute targets are moved from the user's zero into the tacho frame the controller plans
    // in.
    this.mMDWrite.mTarget = relative ? target : (target + this.mZeroPos);
    this.mMDWrite.mTargetIsRelative = relative;
  }

  /**
   * Moves the motor relatively from the current position to a target position with specified speed
   * and regulated stop behavior.
   * @param xt The transaction for the motion.
   * @param target The relative target position.
   * @param vStartRegular The constant speed of the regular motion until the stopping correction
   *            starts.
   * @param tStopCorrection The stopping correction time [s].
   * @throws IllegalStateException if the transaction does not have access to the motor, has not
   *             been started or obtained the motor control
   */
  public void startRotationPosLimited(XTransaction xt, float target, float vStartRegular, float tStopCorrection) {
    if (!xt.hasMotorControl(this)) {
      return;
    }
    ++xt.mMotionID;
    ++this.mMDWrite.mMotionID;
    this.mMDWrite.mMotionType = EMotionType.POS_LIMITED;
    this.mMDWrite.mVStartRegular = vStartRegular;
    this.mMDWrite.mTStopCorrection = tStopCorrection;
    this.mMDWrite.mTarget = target;
    this.mMDWrite.mTargetIsRelative = true;
  }

  public void stopRotation(XTransaction xt) {
    // A zero-length time-limited motion makes the planner brake at once to a halt.
    this.startRotationTimeLimited(xt, 0.0f, true);
  }

  public void setToFloatMode(XTransaction xt) {
    if (!xt.hasMotorControl(this)) {
      return;
    }
    ++xt.mMotionID;
    ++this.mMDWrite.mMotionID;
    this.mMDWrite.mMotionType = EMotionType.FLOATING;
  }

  public boolean isMoving() {
    // A motion committed but not yet taken by the controller counts as moving.
    if (this.mLatestMotionID > this.mCurrentMotionID) {
      return true;
    }
    final BMotion m = this.mMotion;
    return (null != m) && m.isMoving();
  }

  public boolean isStalled() {
    return this.mIsStalled;
  }

  /**
   * Decides each cycle whether the current segment hands over to its next one.
   */
  abstract class BMotionStarter {

    abstract void startupCheck();
  }

  class XTimeLimit extends BMotionStarter {

    /**
     * Advances the correction chain first, then the regular segment. At a hand-over the state
     * snaps to the segment's end values and the step shrinks to the time after that end. Example:
     * a segment ending at 1.002 with the cycle at 1.004 lets the next segment integrate 0.002 s.
     * The new segment's starter runs at once, so segments already over are skipped in the same
     * cycle; a time-limited segment needs a next segment.
     */
    @Override
    void startupCheck() {
      while ((null != CMotor.this.mMotionCorrection)
          && (CMotor.this.mMotionCorrection.mTTarget <= sT)) {
        CMotor.this.mTLastCorrection = CMotor.this.mMotionCorrection.mTTarget;
        CMotor.this.mDTCorrection = (float) (sT - CMotor.this.mTLastCorrection);
        CMotor.this.mPosCorrection = CMotor.this.mMotionCorrection.mPosTarget;
        CMotor.this.mVCorrection = CMotor.this.mMotionCorrection.mVTarget;
        CMotor.this.mMotionCorrection = CMotor.this.mMotionCorrection.mNextMotion;
      }
      if (CMotor.this.mMotion.mTTarget <= sT) {
        CMotor.this.mTLast = CMotor.this.mMotion.mTTarget;
        CMotor.this.mDT = (float) (sT - CMotor.this.mTLast);
        CMotor.this.mPos = CMotor.this.mMotion.mPosTarget;
        CMotor.this.mV = CMotor.this.mMotion.mVTarget;
        CMotor.this.mMotion = CMotor.this.mMotion.mNextMotion;
        if (null != CMotor.this.mMotion.mNextMotionStarter) {
          CMotor.this.mMotion.mNextMotionStarter.startupCheck();
        }
      }
    }
  }

  /**
   * Used for a final approach in the negative direction: once the planned position reaches the
   * switch point, it swaps to ACCEL_TO_HALTED and picks a constant deceleration that ends exactly
   * on its stop position. Example: speed -200 with -50 left gives dt = 0.5 s and acceleration 400.
   */
  class XLowerLimitPosition extends BMotionStarter {

    @Override
    void startupCheck() {
      if ((CMotor.this.mV <= 0.0f) && (CMotor.this.mMotion.mPosTarget >= CMotor.this.mPos)) {
        CMotor.this.mMotion = CMotor.this.ACCEL_TO_HALTED;
        final float dx = CMotor.this.mMotion.mPosTarget - CMotor.this.mPos;
        if (0.0f == CMotor.this.mV) {
          CMotor.this.mMotion.mA = CMotor.this.mMDRead.mATargetAbs; // accelerate to positive speeds
          CMotor.this.mMotion.mTTarget = sT;
        } else {
          float dt = 2.0f * dx / CMotor.this.mV;
          // Already past the stop position: the motor stops within 1 ms.
          if (dt <= 0.0f) {
            CMotor.this.mMotion.mA = -1.0e3f * CMotor.this.mV;
            CMotor.this.mMotion.mTTarget = sT + 1e-3;
          } else {
            CMotor.this.mMotion.mA = -CMotor.this.mV / dt;
            CMotor.this.mMotion.mTTarget = sT + dt;
          }
        }
      }
    }
  }

  /**
   * Mirror of the lower limit check for positive motion: it hands over once speed is non-negative
   * and the planned position has reached the switch point.
   */
  class XUpperLimitPosition extends BMotionStarter {

    @Override
    void startupCheck() {
      if ((CMotor.this.mV >= 0.0f) && (CMotor.this.mMotion.mPosTarget <= CMotor.this.mPos)) {
        CMotor.this.mMotion = CMotor.this.ACCEL_TO_HALTED;
        final float dx = CMotor.this.mMotion.mPosTarget - CMotor.this.mPos;
        if (0.0f == CMotor.this.mV) {
          CMotor.this.mMotion.mA = -CMotor.this.mMDRead.mATargetAbs; // accelerate to negative speeds
          CMotor.this.mMotion.mTTarget = sT;
        } else {
          final float dt = 2.0f * dx / CMotor.this.mV;
          if (dt <= 0.0f) {
            CMotor.this.mMotion.mA = -1.0e3f * CMotor.this.mV;
            CMotor.this.mMotion.mTTarget = sT + 1e-3;
          } else {
            CMotor.this.mMotion.mA = -CMotor.this.mV / dt;
            CMotor.this.mMotion.mTTarget = sT + dt;
          }
        }
      }
    }
  }

  abstract class BMotion {

    /**
     * Links to the following segment and to the check that starts it, plus the time, position and
     * speed the motion takes at the hand-over; mA is the constant acceleration of accelerated
     * segments.
     */
    volatile BMotion mNextMotion = null;
    volatile BMotionStarter mNextMotionStarter = null;
    volatile double mTTarget = 0.0;
    volatile float mPosTarget = 0.0f;
    volatile float mVTarget = 0.0f;
    volatile float mA = 0.0f;

    /**
     * Order within a cycle: hand-over check, then integrating the regular and correction motion,
     * then publishing the totals, then computing power from them.
     */
    void nextMotionStartupCheckAndUpdate() {
      if (null != this.mNextMotionStarter) {
        this.mNextMotionStarter.startupCheck();
      }
      CMotor.this.mMotion.update();
      if (null != CMotor.this.mMotionCorrection) {
        CMotor.this.mMotionCorrection.updateCorrection();
      }
      CMotor.this.mPosTotal = CMotor.this.mPos + CMotor.this.mPosCorrection;
      CMotor.this.mVTotal = CMotor.this.mV + CMotor.this.mVCorrection;
      this.determinePower();
    }

    abstract void update();

    abstract void updateCorrection();

    abstract void determinePower();

    /**
     * Stall check, then PID. Error is planned minus measured. Over the limit each cycle adds sDT,
     * inside it the time halves, so short spikes fade; a stall floats the motor and sets
     * isStalled. The P and D terms are scaled by the nominal-to-average cycle ratio: with 8 ms
     * cycles dtFactor is 0.5.
     */
    void determinePower(float kp, float ki, float kd) {
      final float error = CMotor.this.mPosTotal - CMotor.this.mPosIs;
      if (Math.abs(error) > ERROR_LIMIT) {
        CMotor.this.mErrorTime += sDT;
        if (CMotor.this.mErrorTime > MAX_ERROR_TIME) {
          CMotor.this.mMotion = CMotor.this.FLOAT_MOTION;
          CMotor.this.mErrorTime = 0.0f;
          CMotor.this.mIsStalled = true;
          // The plan takes the measured position and a speed of zero, so the next command starts
          // from where the motor stands.
          CMotor.this.mPos = CMotor.this.mPosIs;
          CMotor.this.mV = 0.0f;
          return;
        }
      } else {
        CMotor.this.mErrorTime *= 0.5f;
      }
      CMotor.this.mDTAverage = (0.75f * CMotor.this.mDTAverage) + (0.25f * sDT);
      final float dtFactor = UPDATE_PERIOD_SEC / CMotor.this.mDTAverage;
      // Two low-pass filters of the error: the faster one serves as P term and its gap to the
      // slower one as D term. Example from zero with error 8: mError1 = 5, mError2 = 2, D input 3.
      CMotor.this.mError1 = (0.375f * CMotor.this.mError1) + (0.625f * error);
      CMotor.this.mError2 = (0.75f * CMotor.this.mError2) + (0.25f * error);
      float powerPID = CMotor.this.mPowerBase + ((kp * CMotor.this.mError1) + (kd * (CMotor.this.mError1
          - CMotor.this.mError2))) * dtFactor;
      // The base moves a fraction ki of the way towards the PID output each cycle, acting as the
      // integral part; it is clipped so it cannot wind up past the power range.
      CMotor.this.mPowerBase = clipPower(CMotor.this.mPowerBase + ki * (powerPID - CMotor.this.mPowerBase));
      CMotor.this.mPowerOut = clipPower(powerPID);
    }

    abstract boolean isMoving();
  }

  class XUniformMotion extends BMotion {

    @Override
    void update() {
      // Constant speed: only position advances.
      CMotor.this.mPos += CMotor.this.mV * CMotor.this.mDT;
    }

    @Override
    void updateCorrection() {
    }

    @Override
    void determinePower() {
      this.determinePower(CMotor.this.mPIDs[0], CMotor.this.mPIDs[1], CMotor.this.mPIDs[2]);
    }

    @Override
    boolean isMoving() {
      return true;
    }
  }

  class XAcceleratedMotion extends BMotion {

    @Override
    void update() {
      // Trapezoid rule, exact for constant acceleration. Example: speed 100, acceleration 720,
      // step 0.004 gives speed 102.88 and a position step of about 0.406.
      final float v0 = CMotor.this.mV;
      CMotor.this.mV += this.mA * CMotor.this.mDT;
      CMotor.this.mPos += 0.5f * (v0 + CMotor.this.mV) * CMotor.this.mDT;
    }

    @Override
    void updateCorrection() {
      final float v0 = CMotor.this.mVCorrection;
      CMotor.this.mVCorrection += this.mA * CMotor.this.mDTCorrection;
      CMotor.this.mPosCorrection += 0.5f * (v0 + CMotor.this.mVCorrection)
          * CMotor.this.mDTCorrection;
    }

    @Override
    void determinePower() {
      this.determinePower(CMotor.this.mPIDs[0], CMotor.this.mPIDs[1], CMotor.this.mPIDs[2]);
    }

    @Override
    boolean isMoving() {
      return true;
    }
  }

  class XHaltedMotion extends BMotion {

    /**
     * Time of the last cycle spent holding; a gap means holding has just begun.
     */
    volatile double mTLastHalted = 0.0;

    @Override
    void update() {
      // Reports the motion's end to its transaction once, then clears the callback so later cycles
      // do not repeat it.
      if (CMotor.this.mCallback != null) {
        CMotor.this.mCallback.motionTerminated(CMotor.this.mExternalMotionID);
        CMotor.this.mCallback = null;
      }
      // The planned position stays where braking ended; for the first 0.1 s the moving gains are
      // kept before the holding gains take over.
      if (sTLast != this.mTLastHalted) // not updated in the previous cycle => start stop pulse
      {
        this.mTTarget = sT + 0.1;
      }
      this.mTLastHalted = sT;
    }

    @Override
    void updateCorrection() {
    }

    @Override
    void determinePower() {
      if (sT < this.mTTarget) // stop pulse active
      {
        this.determinePower(CMotor.this.mPIDs[0], CMotor.this.mPIDs[1], CMotor.this.mPIDs[2]);
      } else // holding pulse active
      {
        this.determinePower(CMotor.this.mPIDs[3], CMotor.this.mPIDs[4], CMotor.this.mPIDs[5]);
      }
    }

    @Override
    boolean isMoving() {
      return false;
    }
  }

  class XFloatMotion extends BMotion {

    @Override
    void update() {
      if (CMotor.this.mCallback != null) {
        CMotor.this.mCallback.motionTerminated(CMotor.this.mExternalMotionID);
        CMotor.this.mCallback = null;
      }
      final float x0 = CMotor.this.mPos;
      // The planned position follows the measured count through a low-pass filter, so leaving
      // float mode plans from close to where the motor really is.
      CMotor.this.mPos = 0.8f * CMotor.this.mPos + 0.2f * CMotor.this.mPosIs;
      if (CMotor.this.mDT > 0.0f) {
        CMotor.this.mV = (CMotor.this.mPos - x0) / CMotor.this.mDT;
      }
    }

    @Override
    void updateCorrection() {
    }

    @Override
    void determinePower() {
      CMotor.this.mPowerOut = 0.0f;
    }

    @Override
    boolean isMoving() {
      // Counts as moving while the filtered speed exceeds 2 tacho units per second.
      return Math.abs(CMotor.this.mV) > 2.0f;
    }
  }

  enum EMotionType {

    /**
     * UNDEFINED and any other unmatched type fall to the default case, which floats the motor.
     */
    UNDEFINED,
    FLOATING,
    HALTED,
    UNLIMITED,
    TIME_LIMITED,
    POS_LIMITED
  }

  /**
   * One motor's command record. mCommandID changes on every commit, mMotionID only when a new
   * motion starts; by default the speed is 360 and the acceleration A_MAX.
   */
  private static class XMotionData implements TICloneable<XMotionData> {

    static final XMotionData PROTOTYPE = new XMotionData();
    long mCommandID = 0L;
    long mMotionID = NOT_INITIALIZED;
    EMotionType mMotionType = null;
    float mVTargetAbs = 360.0f;
    float mATargetAbs = A_MAX;
    float mVStartRegular = 0.0f;
    float mTStopCorrection = 0.0f;
    float mTarget = 0.0f;
    boolean mTargetIsRelative = true;
    boolean mForward = true;
    XTransaction.MotorCallback mCallback = null;
    long mExternalMotionID = NOT_INITIALIZED;

    @Override
    public void copyDataFrom(XMotionData that) {
      // Copying onto itself is skipped; the callback reference is shared, not cloned.
      if (this != that) {
        this.mCommandID = that.mCommandID;
        this.mMotionID = that.mMotionID;
        this.mMotionType = that.mMotionType;
        this.mVTargetAbs = that.mVTargetAbs;
        this.mATargetAbs = that.mATargetAbs;
        this.mVStartRegular = that.mVStartRegular;
        this.mTStopCorrection = that.mTStopCorrection;
        this.mTarget = that.mTarget;
        this.mTargetIsRelative = that.mTargetIsRelative;
        this.mForward = that.mForward;
        this.mCallback = that.mCallback;
        this.mExternalMotionID = that.mExternalMotionID;
      }
    }

    @Override
    public XMotionData getClone() {
      XMotionData md = new XMotionData();
      md.copyDataFrom(this);
      return md;
    }
  }

  /**
   * One command record per port; a reference from getMDReference stays tied to this set, which is
   * why the controller refreshes mMDRead after each read.
   */
  private static class XMotionDataSet implements TICloneable<XMotionDataSet> {

    static final XMotionDataSet PROTOTYPE = new XMotionDataSet();
    private final XMotionData[] mMDArray = new XMotionData[D.MOTOR_PORT_NUMBER];

    {
      for (int i = 0; i < D.MOTOR_PORT_NUMBER; ++i) {
        this.mMDArray[i] = new XMotionData();
      }
    }

    XMotionData getMDReference(int port) {
      return this.mMDArray[port];
    }

    @Override
    public void copyDataFrom(XMotionDataSet that) {
      for (int i = 0; i < D.MOTOR_PORT_NUMBER; ++i) {
        this.mMDArray[i].copyDataFrom(that.mMDArray[i]);
      }
    }

    @Override
    public XMotionDataSet getClone() {
      XMotionDataSet mds = new XMotionDataSet();
      mds.copyDataFrom(this);
      return mds;
    }
  }

  static class ControllerRunnable implements XTimedThread.IRunnable {

    @Override
    public void init() {
    }

    /**
     * One control cycle: pick up published commands, advance time, read all tacho counts under one
     * freeze so they come from the same instant, then plan, integrate and compute power, and
     * finally commit every motor's power together.
     */
    @Override
    public void runTimed() {
      // Motor references are updated only when the gate reports a newer publication.
      if (sGateMDS.isModified()) {
        sMDSRead = sGateMDS.read();
        for (int i = 0; i < D.MOTOR_PORT_NUMBER; ++i) {
          sMotors[i].mMDRead = sMDSRead.getMDReference(i);
        }
      }
      sTLast = sT;
      sT = 1e-3 * sTimer.currentTimeMillis(); // 1e-3 to convert to s
      sDT = (float) (sT - sTLast);
      // A timer running backwards is a fatal state error.
      if (sDT < 0.0f) {
        throw new IllegalStateException(
            "CMotor.ControllerRunnable.runTimed(): sDT < 0");
      }
      // A zero step would divide by zero in the speed estimate and repeat an integration, so the
      // cycle is skipped.
      if (sDT <= 0.0f) {
        return;
      }
      // Port 0's adapter carries the operations that act on all motors at once.
      sMotors[0].mMotorAdapter.freezeAllTachoCounts();
      for (CMotor cm : sMotors) {
        cm.readCurrentPosition();
      }
      sMotors[0].mMotorAdapter.releaseAllTachoCounts();
      for(CMotor cm : sMotors){
        cm.updateState();
      }
      for (CMotor cm : sMotors) {
        cm.setPower();
      }
      sMotors[0].mMotorAdapter.commitAllPowerData();
    }

    @Override
    public void terminate() {
    }

    @Override
    public void shutdown() {
      // On shutdown every motor is floated.
      for (CMotor cm : sMotors) {
        cm.releaseControl();
      }
    }
  }
  /**
   * Nominal milliseconds between time-dilation samples.
   */
  private static final int TD_UPDATE_DELAY = 10;
  private static final float TD_UPDATE_DELAY_F = (float) TD_UPDATE_DELAY;

  static class TimeDilatationRunnable implements XTimedThread.IRunnable {

    private int mCount = 0;

    @Override
    public void init() {
      sTDLastMillis = System.currentTimeMillis();
    }

    @Override
    public void runTimed() {
      final long tdCurrentMillis = System.currentTimeMillis();
      // Relative lateness of the last sample: 12 ms instead of 10 gives 0.2.
      final float tdDelta = (tdCurrentMillis - sTDLastMillis)
          / TD_UPDATE_DELAY_F - 1.0f;
      // Low-pass towards 1 + 4 * lateness: from 1.0 with lateness 0.2 the value moves to 1.016.
      sTimeDilatation = (0.98f * sTimeDilatation)
          + (0.02f * (1.0f + 4.0f * tdDelta));
      XTimedThread.setTimeDilatation(sTimeDilatation);
      sTDLastMillis = tdCurrentMillis;
    }

    @Override
    public void terminate() {
    }

    @Override
    public void shutdown() {
    }
  }
  private static final XTimedThread sTDThread;
  private static float sTimeDilatation = 1.0f;
  private static long sTDLastMillis = 0L;

  static {
    sTDThread = null;
  }

  public static class XTransaction {

    /**
     * FIFO list of transactions waiting for locked motors, head and tail, linked through each
     * entry's next and previous pointers; guarded by sGateMDS.
     */
    private static XTransaction sFirstWaitingTransaction = null;
    private static XTransaction sLastWaitingTransaction = null;
    private static boolean[] sMotorIsLocked = new boolean[D.MOTOR_PORT_NUMBER];
    /**
     * Scratch flags for commit's wake-up scan: a port reserved by an earlier waiting transaction
     * cannot be taken by a later one.
     */
    private static boolean[] sMotorIsReserved = new boolean[D.MOTOR_PORT_NUMBER];

    static {
      for (int i = 0; i < D.MOTOR_PORT_NUMBER; ++i) {
        sMotorIsLocked[i] = false;
      }
    }
    private volatile EState mState = EState.RELEASED;
    private XTransaction mNextWaitingTransaction = null;
    private XTransaction mPrevWaitingTransaction = null;
    /**
     * Ports this transaction may control; motion setters throw for any other port.
     */
    private boolean[] mMotorIsUsed = new boolean[D.MOTOR_PORT_NUMBER];
    /**
     * Counts motions started in this transaction; callbacks compare their terminated IDs against
     * it.
     */
    private long mMotionID = 0L;
    private final XTransaction.MotorCallback[] mMotorCBs;

    public XTransaction(CMotor cm) {
      this.mMotorCBs = new XTransaction.MotorCallback[1];
      this.mMotorCBs[0] = new XTransaction.MotorCallback(cm);
      this.mMotorIsUsed[cm.mPort] = true;
    }

    public XTransaction(CMotor cmA, CMotor cmB) {
      this.mMotorCBs = new XTransaction.MotorCallback[2];
      this.mMotorCBs[0] = new XTransaction.MotorCallback(cmA);
      this.mMotorCBs[1] = new XTransaction.MotorCallback(cmB);
      this.mMotorIsUsed[cmA.mPort] = true;
      this.mMotorIsUsed[cmB.mPort] = true;
    }

    public XTransaction(CMotor cmA, CMotor cmB, CMotor cmC) {
      this.mMotorCBs = new XTransaction.MotorCallback[3];
      this.mMotorCBs[0] = new XTransaction.MotorCallback(cmA);
      this.mMotorCBs[1] = new XTransaction.MotorCallback(cmB);
      this.mMotorCBs[2] = new XTransaction.MotorCallback(cmC);
      this.mMotorIsUsed[cmA.mPort] = true;
      this.mMotorIsUsed[cmB.mPort] = true;
      this.mMotorIsUsed[cmC.mPort] = true;
    }

    public EState getState() {
      return this.mState;
    }

    /**
     * An interrupted transaction returns false so its motion setters quietly do nothing; a foreign
     * motor or a transaction not yet running raises IllegalStateException.
     */
    private boolean hasMotorControl(CMotor cm) {
      synchronized (this.mMotorCBs) {
        if (EState.INTERRUPTED == this.mState) {
          return false;
        }
        if (!this.mMotorIsUsed[cm.mPort]) {
          throw new IllegalStateException("CMotor.XTransaction.hasMotorControl(): "
              + "Transaction does not have access to motor at port number "
              + cm.mPort + '.');
        }
        if (EState.RUNNING != this.mState) {
          throw new IllegalStateException("CMotor.XTransaction.hasMotorControl(): "
              + "Transaction has not been started yet.");
        }
        return true;
      }
    }

    /**
     * Tries to lock all motors used by this transaction. Nothing is locked if any of them is
     * already locked.
     * @return true if all motors have been locked, false otherwise
     */
    private boolean tryLock() {
      // All-or-nothing: nothing is locked unless every port needed is free.
      for (int i = 0; i < D.MOTOR_PORT_NUMBER; ++i) {
        if (this.mMotorIsUsed[i] && sMotorIsLocked[i]) {
          return false;
        }
      }
      for (MotorCallback cb : this.mMotorCBs) {
        sMotorIsLocked[cb.mMotor.mPort] = true;
      }
      return true;
    }

    /**
     * Reserves every port it uses even when it fails, so a later waiting transaction needing one
     * of them cannot overtake this one. Example: waiting T1 needs A and B with B still locked, T2
     * needs A; T1 reserves A, so T2 stays waiting.
     */
    private boolean canBeLocked() {
      boolean canBeLocked = true;
      for (int i = 0; i < D.MOTOR_PORT_NUMBER; ++i) {
        if (this.mMotorIsUsed[i]) {
          if (sMotorIsReserved[i]) {
            canBeLocked = false;
          } else {
            sMotorIsReserved[i] = true;
          }
        }
      }
      return canBeLocked;
    }

    /**
     * Unlinks this entry and fixes head and tail; for a transaction that is neither listed nor
     * head or tail it has no effect.
     */
    private void removeFromWaitingList() {
      if (this == sFirstWaitingTransaction) {
        sFirstWaitingTransaction = this.mNextWaitingTransaction;
      }
      if (this == sLastWaitingTransaction) {
        sLastWaitingTransaction = this.mPrevWaitingTransaction;
      }
      if (null != this.mPrevWaitingTransaction) {
        this.mPrevWaitingTransaction.mNextWaitingTransaction = this.mNextWaitingTransaction;
      }
      if (null != this.mNextWaitingTransaction) {
        this.mNextWaitingTransaction.mPrevWaitingTransaction = this.mPrevWaitingTransaction;
      }
      this.mNextWaitingTransaction = null;
      this.mPrevWaitingTransaction = null;
    }

    /**
     * Either locks all motors at once or joins the waiting list and blocks until a commit hands it
     * the locks. Holding mMotorCBs[0] from enqueueing until wait() keeps commit from notifying
     * before the thread waits, so the wake-up is not lost.
     */
    public void start() {
      synchronized (this.mMotorCBs[0]) {
        synchronized (sGateMDS) {
          // An already interrupted thread leaves the transaction INTERRUPTED; commit must still be
          // called to return it to RELEASED.
          if (Thread.currentThread().isInterrupted()) {
            this.mState = EState.INTERRUPTED;
            return;
          } else {
            if (EState.RELEASED != this.mState) {
              throw new IllegalStateException(
                  "CMotor.XTransaction.start(): Transaction already has been started.");
            }
            if (this.tryLock()) {
              this.mState = EState.RUNNING;
              return;
            }
            if (null == sFirstWaitingTransaction) {
              sFirstWaitingTransaction = this;
            } else {
              this.mPrevWaitingTransaction = sLastWaitingTransaction;
              sLastWaitingTransaction.mNextWaitingTransaction = this;
            }
            sLastWaitingTransaction = this;
          }
        }
        try {
          this.mState = EState.WAITING;
          this.mMotorCBs[0].wait();
        } catch (InterruptedException ex) {
          // If commit already made it RUNNING the transaction keeps its locks; otherwise it is
          // marked interrupted and stays listed until commit removes it. The interrupt flag is
          // restored for the caller.
          if (EState.WAITING == this.mState) {
            this.mState = EState.INTERRUPTED;
          }
          Thread.currentThread().interrupt();
        }
      }
    }

    /**
     * Finishes a running XTransaction. The changed control data is written into the session data
     * buffer and will be set to the devices modules by the ControlThread.
     * <p>
     * Waiting transactions whose motors have been released are woken up by commit().
     * </p>
     * @param isSynchron flag for synchronous execution: if equals true the program does not return
     *            until all motors have finished their motion.
     */
    public void commit(boolean isSynchron) {
      // All motors' records are published with one gate write, so the controller takes the
      // transaction's commands in the same cycle.
      synchronized (sGateMDS) {
        if (EState.INTERRUPTED == this.mState) {
          this.removeFromWaitingList();
          this.mState = EState.RELEASED;
        } else if (EState.RUNNING != this.mState) {
          throw new IllegalStateException(
              "CMotor.XTransaction.commit(): Transaction has not been started yet.");
        } else {
          for (MotorCallback cb : this.mMotorCBs) {
            cb.mMotor.updateMDForCommit(cb);
          }
          sGateMDS.write(sMDSWrite);
          for (MotorCallback cb : this.mMotorCBs) {
            sMotorIsLocked[cb.mMotor.mPort] = false;
          }
          // Reservations start from the locks still held, then waiting transactions are served in
          // list order.
          for (int i = 0; i < D.MOTOR_PORT_NUMBER; ++i) {
            sMotorIsReserved[i] = sMotorIsLocked[i];
          }
          XTransaction wt = sFirstWaitingTransaction;
          // = First (Prioritized) Transaction in the waiting list
          while (null != wt) { // Wakes up waiting transactions for released
            // motor controls.
            final XTransaction nextWT = wt.mNextWaitingTransaction;
            if (wt.canBeLocked()) {
              synchronized (wt.mMotorCBs[0]) {
                if (EState.WAITING == wt.mState) {
                  for (MotorCallback cb : wt.mMotorCBs) {
                    sMotorIsLocked[cb.mMotor.mPort] = true;
                  }
                  wt.removeFromWaitingList();
                  wt.mState = EState.RUNNING;
                  wt.mMotorCBs[0].notify();
                }
              }
            }
            wt = nextWT;
          }
          // The wait runs while sGateMDS is held, so other starts and commits block until these
          // motions have finished.
          if (isSynchron) {
            this.waitUntilMotionCompleted();
          }
          this.mState = EState.RELEASED;
        }
      }
    }

    /**
     * Example: two motion starts set mMotionID to 2, and completion needs every callback to report
     * at least 2; with no starts it is true at once.
     */
    public boolean motionCompleted() {
      for (MotorCallback callback : this.mMotorCBs) {
        if (callback.mTerminatedMotionID < this.mMotionID) {
          return false;
        }
      }
      return true;
    }

    public void waitUntilMotionCompleted() {
      while (!this.motionCompleted()) {
        // Polls every millisecond through the timer adapter.
        sTimer.msDelay(1L);
      }
    }

    private class MotorCallback {

      final CMotor mMotor;
      /**
       * Written by the controller thread when a motion ends; volatile so the waiting client thread
       * sees it.
       */
      volatile long mTerminatedMotionID = 0L;

      MotorCallback(CMotor cm) {
        this.mMotor = cm;
      }

      void motionTerminated(long motionID) {
        this.mTerminatedMotionID = motionID;
      }

      long getMotionID() {
        // Read at commit, so it carries the transaction's count of all motions started up to then.
        return XTransaction.this.mMotionID;
      }
    }

    enum EState {

      /**
       * RELEASED becomes RUNNING, or WAITING and then RUNNING or INTERRUPTED; commit returns it to
       * RELEASED.
       */
      RELEASED,
      WAITING,
      INTERRUPTED,
      RUNNING
    }
  }
}
