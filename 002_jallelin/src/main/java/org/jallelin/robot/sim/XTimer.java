package org.jallelin.robot.sim;

import org.jallelin.robot.defs.ISessionData;

/**
 * Provides time measurement. All times are relative to a start time taken on
 * initialization and specified in nanosecond or millisecond resolution.<br>
 * Methods with "Robot" in names return time and/or do a delay based on the
 * robot time, which can be paused by pauseRobot() and resumed by
 * resumeRobot().<br>
 */
public class XTimer
{

  private static final long MILLION = 1000000L;

  private static volatile Thread mRobotThread;

  /**
   * True while the robot thread is suspended by pauseRobot().
   */
  private static volatile boolean mRobotThreadIsSuspended;

  /**
   * Time suspend state:<br>
   * - If !mIsPausing, then there is no time suspension
   * - If mIsPausing, then there is still a time suspension
   * */
  private static volatile boolean mIsPausing;

  /*
   * Fields used to calculate relative time from system time using time offset
   * between system time and session time.
   */

  /**
   * System time in nanoseconds belonging to start of the simulation session.
   * Set when the session data is initialized.<br>
   * Simulation session start <b>time does not pause</b>. For robot time
   * measurement use mTStartRobot.<br>
   */
  private static volatile long mTStart;

  /**
   * System time in nanoseconds belonging to start of the robot time. It is
   * moved forward by the paused intervals, so robot time <b>pauses</b>.
   */
  private static volatile long mTStartRobot;

  /**
   * System time in nanoseconds when the robot time <b>paused</b>.<br>
   * Used for calculating where mTStartRobot must be set when robot time
   * is resumed.
   */
  private static volatile long mTPause;

  /*
   * Interval after which robot time stops advancing unless
   * notifySimulationIsAlive() is called again.
   */
  private static volatile long mConfirmationPeriod;

  /**
   * System time up to which robot time advances without a new
   * confirmation by notifySimulationIsAlive().
   */
  private static volatile long mTNextConfirmation;

  static {
    initVolatileStaticData();
    XSession.getSession().add(new SessionDataManager());
  }

  private static void initVolatileStaticData()
  {
    mRobotThread = null;
    mRobotThreadIsSuspended = false;
    // Robot time starts paused, and at zero because mTStartRobot equals mTPause; only
    // resumeRobot() starts it.
    mIsPausing = true;
    mTStart = System.nanoTime();
    mTStartRobot = mTStart;
    mTPause = mTStart;
    // 3 * MILLION ns is 3 ms: robot time runs at most 3 ms past the last
    // notifySimulationIsAlive().
    mConfirmationPeriod = 3 * MILLION;
    mTNextConfirmation = mTStart + mConfirmationPeriod;
  }

  /**
   * Simulation time without robot specific time measurement.
   *
   * @return milliseconds
   */
  public static long currentTimeMillis()
  {
    return nanoTime() / MILLION;
  }

  /**
   * Simulation time without robot specific time measurement.
   *
   * @return nanoseconds
   */
  public static long nanoTime()
  {
    return System.nanoTime() - mTStart;
  }

  /**
   * Simulation delay, without robot specific pause considerations.
   *
   * @param ms
   */
  public static void msDelay(long ms)
  {
    nsDelay(ms * MILLION);
  }

  /**
   * Simulation delay, without robot specific pause considerations.
   *
   * @param ns
   */
  public static void nsDelay(long ns)
  {
    if (ns > 0) {
      // Thread.sleep takes nanos only in 0..999999. For example, 2,500,000 ns becomes 2 ms +
      // 500,000 ns.
      int remainderNs = (int) (ns % MILLION);
      long ms = (ns - remainderNs) / MILLION;
      try {
        Thread.sleep(ms, remainderNs);
      } catch (InterruptedException ex) {
        // Restores the interrupt flag so nsDelayRobot() sees it and stops looping.
        Thread.currentThread().interrupt();
      }
    }
  }

  /**
   * @return milliseconds
   */
  public static long currentTimeMillisRobot()
  {
    return nanoTimeRobot() / MILLION;
  }

  /**
   * @return nanoseconds
   */
  public static synchronized long nanoTimeRobot()
  {
    if (mIsPausing) {
      return getPausedTime();
    }
    //(simulation operation is running)
    long now = System.nanoTime();
    long diffFromSlipIndicator = now - mTNextConfirmation;
    // Past the deadline, the overdue span moves mTStartRobot forward so robot time stays at the
    // deadline. For example, 2 ms overdue shifts the start by 2 ms. The deadline moves to now so
    // the same span is not added twice.
    if (diffFromSlipIndicator > 0) { // no confirmation: robot time does not advance past mTNextConfirmation
      mTNextConfirmation = now;
      mTStartRobot += diffFromSlipIndicator;
    }
    return now - mTStartRobot;
  }

  /**
   * Confirms that the simulation is alive, so robot time may advance for
   * another confirmation period.
   */
  public static synchronized void notifySimulationIsAlive()
  {
    mTNextConfirmation = System.nanoTime() + mConfirmationPeriod;
  }

  /**
   * Delay measured in robot time.
   *
   * @param ms
   */
  public static void msDelayRobot(long ms)
  {
    nsDelayRobot(ms * MILLION);
  }

  /**
   * Delay measured in robot time. Returns early if the thread is interrupted.
   *
   * @param ns
   */
  public static void nsDelayRobot(long ns)
  {
    // The mark is robot time so that pauses lengthen the delay.
    long mark = nanoTimeRobot(); //--- do not use nanoTime() ---
    long ns2GoInRobotRunTime = ns;
    while (ns2GoInRobotRunTime > 0) {
      nsDelay(ns2GoInRobotRunTime);
      if (Thread.currentThread().isInterrupted()) {
        break;
      }
      // Pauses and missing confirmations make wall time outrun robot time, so the shortfall is
      // slept again.
      ns2GoInRobotRunTime = ns - (nanoTimeRobot() - mark);
    }
  }

  private synchronized static long getPausedTime()
  {
    // Frozen value while paused, since mTPause stays fixed until resumeRobot().
    return mTPause - mTStartRobot;
  }

  /**
   * Sets the thread that pauseRobot(true) suspends.
   */
  public synchronized static void setRobotThread(Thread robotThread)
  {
    mRobotThread = robotThread;
  }

  /**
   * Pauses robot time. If stopRobotThread is set, the robot thread is
   * suspended as well.
   */
  public synchronized static void pauseRobot(boolean stopRobotThread)
  {
    // A repeated pause is ignored so the first pause time is kept.
    if (!mIsPausing) {
      mTPause = System.nanoTime();
      mIsPausing = true;
      if (stopRobotThread && (null != mRobotThread)) {
        mRobotThread.suspend();
        mRobotThreadIsSuspended = true;
      }
    }
  }

  /**
   * Resumes robot time and a suspended robot thread.
   */
  public synchronized static void resumeRobot()
  {
    if (mIsPausing) {
      long now = System.nanoTime();
      // Skips the paused span so robot time continues from the paused value. For example, a 5 ms
      // pause moves the start by 5 ms.
      mTStartRobot += now - mTPause;
      mTNextConfirmation += now - mTPause;
      mTPause = now;
      mIsPausing = false;
      resumeRobotThread();
    }
  }

  /**
   * Resumes only a thread that pauseRobot(true) suspended.
   */
  public synchronized static void resumeRobotThread()
  {
    if (mRobotThreadIsSuspended) {
      mRobotThread.resume();
      mRobotThreadIsSuspended = false;
    }
  }

  /**
   * Manages the session data of XTimer: resets the time data and restores
   * the running state when a session starts again.
   */
  private static class SessionDataManager
    implements ISessionData
  {

    private boolean mWasPausing;

    public SessionDataManager()
    {
      mWasPausing = false;
    }

    @Override
    public String getKey()
    {
      return "XTimer.SessionDataManager";
    }

    @Override
    public void stopSession()
    {
      mWasPausing = mIsPausing;
    }

    @Override
    public ISessionData resetSession()
    {
      initVolatileStaticData();
      return this;
    }

    @Override
    public void startSession()
    {
      // initVolatileStaticData() leaves robot time paused, so a session that was running is
      // resumed here.
      if (!mWasPausing) {
        resumeRobot();
      }
    }
  }
}
