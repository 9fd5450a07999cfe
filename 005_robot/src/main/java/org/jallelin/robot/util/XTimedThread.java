package org.jallelin.robot.util;

import java.util.ArrayList;
import java.util.LinkedList;

/**
 * Watek wykonujacy cyklicznie kod {@link XTimedThread.Runnable#runTimed()
 * XTimedThread.Runnable.runTimed()}. Rodzic moze w dowolnym momencie wysłac
 * dziecku sygnał, poprzez metodę {@link #trigger()}, który aktywuje wykonanie
 * runTimed. Czas jednego okresu, minimalne opóźnienie po poprzednim wykonaniu
 * oraz opozniene początkowe możliwe są do parametryzacji w milisekundach.
 */
public class XTimedThread {

  private static final long MILLION = 1000000L;

  private static final float MILLION_F = 1000000F;

  private static final ArrayList<XTimedThread> sRegisteredThreads;

  private static final long sStartNanos;

  private static final ArrayList<Dependency> sPendingDependencies;

  private static volatile float sTimeDilatation;

  /**
   * Interfejs zdefiniowany do pisania dziecka wg ustalonego protokołu
   */
  public interface Runnable {

    /**
     * Wykonywanę raz po uruchomieniu wątku.
     */
    void init();

    /**
     * Wykonywanę cyklicznie po zakończeniu {@link #init()}.
     */
    void runTimed();

    /**
     * Wykonywane przed {@link #shutdown()}, gdy ktoś zlecił zakończenie wątku.
     */
    void terminate();

    /**
     * Wykonywane przed zakończeniam życia dziecka.
     */
    void shutdown();

  }

  /**
   * Tworzy czasowy wątek.
   * 
   * @param runnable
   *          implementacja Runnable.
   */
  public XTimedThread(Runnable runnable) {
    if (null == runnable) {
      throw new IllegalArgumentException("XTimedThread: Runnable is null");
    }
    mRunnable = runnable;
    mID = null;
    initTimeouts();
  }

  /**
   * Tworzy zarejestrowany czasowy wątek.
   * 
   * @param id
   *          - identyfikator nowego wątku
   * @param runnable
   *          implementacja Runnable.
   */
  public XTimedThread(String id, Runnable runnable) {
    if (null == runnable) {
      throw new IllegalArgumentException("XTimedThread: Runnable is null");
    }
    mRunnable = runnable;
    mID = id;
    if (null != mID) {
      // mThread already exists here because instance initializers run before the constructor body.
      mThread.setName(mID);
      registerThread(this);
    }
    initTimeouts();
  }

  /**
   * This keeps the long and float copies in step with the millisecond fields, so call it after
   * every change to them.
   */
  private void initTimeouts() {
    mPeriodL = mPeriodMillis;
    mMinDelayL = mMinDelayMillis;
    mInitialDelayL = mInitialDelayMillis;
    mPeriodF = mPeriodL;
    mMinDelayF = mMinDelayL;
    mInitialDelayF = mInitialDelayL;
  }

  /**
   * Uruchamia wątek. Jest wywoływana w wątku rodzica. Może być wywołana wiele
   * razy. Pierwsze wywołanie uruchamia wątek, następne są ignorowane.
   */
  public void start() {
    // The volatile flag is checked again under mStartMonitor so concurrent calls cannot start the
    // thread twice, which would throw IllegalThreadStateException.
    if (!mStarted) {
      synchronized (mStartMonitor) {
        if (!mStarted) {
          // The hook is registered before the thread starts, so a JVM exit still calls terminate
          // and waits for shutdown().
          Runtime.getRuntime().addShutdownHook(mShutdownHook);
          mThread.start();
          mStarted = true;
        }
      }
    }
  }

  /**
   * Zwraca identyfikator. Uwaga: możliwe, ze watek jeszcze nie jest uruchomiony.
   * 
   * @return String identyfikujacy wątek lub null dla niezarejestrowanego
   */
  public String getId() {
    return mID;
  }

  /**
   * Zwraca nazwę. Uwaga: możliwe, ze watek jeszcze nie jest uruchomiony.
   * 
   * @return nazwa wątku
   */
  public String getName() {
    return mThread.getName();
  }

  /**
   * Ustawia nazwę wątku. Uwaga: możliwe, ze watek jeszcze nie jest uruchomiony.
   */
  public void setName(String name) {
    mThread.setName(name);
  }

  /**
   * Zwraca priorytet. Uwaga: możliwe, ze watek jeszcze nie jest uruchomiony.
   * 
   * @return priorytet.
   */
  public int getPriority() {
    return mThread.getPriority();
  }

  /**
   * Ustawia priorytet. Uwaga: możliwe, ze watek jeszcze nie jest uruchomiony.
   */
  public void setPriority(int priority) {
    mThread.setPriority(priority);
  }

  /**
   * Uwaga: możliwe, ze watek jeszcze nie jest uruchomiony.
   */
  public void setDaemon(boolean flag) {
    mThread.setDaemon(flag);
  }

  @SuppressWarnings("static-method")
  public boolean timeDilatationEnabled() {
    return mTimeDilatationEnabled;
  }

  @SuppressWarnings("static-method")
  public void enableTimeDilatation(boolean flag) {
    mTimeDilatationEnabled = false;
  }

  /**
   * Żąda przerwania watku. W tym celu wywołuje
   * {@link XTimedThread.Runnable#terminate()} i przerywa wątek.
   */
  public void terminate() {
    // Before start this does nothing. Runnable.terminate runs on the caller's thread, before the
    // interrupt.
    if (mStarted && !mTerminate) {
      synchronized (mTerminateMonitor) {
        if (!mTerminate) {
          mRunnable.terminate();
          mTerminate = true;
          mThread.interrupt();
        }
      }
    }
  }

  /**
   * Wysyła sygnal uruchomienia runTimed w bieżącym okresie.
   */
  public void trigger() {
    synchronized (mSynchObject) {
      mTrigger = true;
      mSynchObject.notify();
    }
  }

  public int getPeriod() {
    return mPeriodMillis;
  }

  public int getMinDelay() {
    return mMinDelayMillis;
  }

  public int getInitialDelay() {
    return mInitialDelayMillis;
  }

  /**
   * Ustawia parametry czasowe implementacji Runnable. Wartości mniejaz od
   * minimalnej dopuszczalnej bedą zmodyfikowane do tej wartości.
   * 
   * @param period
   *          okres w mS. Minimalna wartość to 1.
   * @param minDelay
   *          minimalne opóźnienie między wykonaniem
   *          {@link XTimedThread.Runnable#runTimed() XTimedThread.Runnable.runTimed()}
   *          a kolejnym. Minimalna wartość to 0
   * @param initialDelay
   *          opóźnienie wejścia w cykl wykonywania
   *          {@link XTimedThread.Runnable#runTimed() XTimedThread.Runnable.runTimed()}.
   *          Minimalna wartość to 0
   * 
   */
  public void setTimeouts(int period, int minDelay, int initialDelay) {
    synchronized (mSynchObject) {
      // A period of 0 or -5 becomes 1, and a negative minDelay or initialDelay becomes 0.
      mPeriodMillis = (period > 0) ? period : 1;
      mMinDelayMillis = (minDelay < 0) ? 0 : minDelay;
      mInitialDelayMillis = (initialDelay < 0) ? 0 : initialDelay;
      // The derived copies are refreshed under the same lock. Period and minDelay take effect at
      // the next call, while initialDelay only matters before the first call.
      initTimeouts();
    }
  }

  public void addDependency(String id, int minTimes) {
  }

  public void addDependency(XTimedThread dependency, int minTimes) {
  }

  private static class Dependency {

    private Dependency(String dependencyID, XTimedThread dependant,
        int minTimes) {
      mThread = null;
      mThreadID = dependencyID;
      mDependant = dependant;
      mMinCalls = (minTimes < 1) ? 1 : minTimes;
      mTargetCalls = mMinCalls;
    }

    private Dependency(XTimedThread thread, XTimedThread dependant, int minTimes) {
      mThread = thread;
      mThreadID = mThread.mID;
      mDependant = dependant;
      mMinCalls = (minTimes < 1) ? 1 : minTimes;
      mTargetCalls = mMinCalls;
    }

    private final XTimedThread mDependant;

    private volatile XTimedThread mThread;

    private final String mThreadID;

    private volatile int mMinCalls;

    private long mTargetCalls;
  }

  /**
   * Przekazuje wykonanie wątku do {@link XTimedThread#run()}.
   */
  private class XRun implements java.lang.Runnable {

    @Override
    public void run() {
      XTimedThread.this.run();
    }

  }

  private class XShutdownHook extends java.lang.Thread {

    @Override
    public void run() {
      // This runs on the hook thread, and join holds JVM exit until run has called shutdown().
      if (mThread.isAlive()) {
        terminate();
        try {
          mThread.join();
        } catch (InterruptedException e) {
        }
      }
    }

  }

  private void run() {
    try {
      mRunnable.init();
      // The first runTimed comes after init plus initialDelay, and later calls follow the period
      // schedule from this base.
      mTargetTime = System.currentTimeMillis();
      if (mInitialDelayL > 0) {
        mTargetTime += mInitialDelayL;
        waitUntilTargetTime();
      }
      callRunTimed();
      while (!mTerminate) {
        // The interrupt from terminate() either lands here or wakes the wait with
        // InterruptedException. Both end the loop and lead to shutdown().
        if (Thread.interrupted()) {
          break;
        }
        // Checking mTrigger and waiting under the same lock means a trigger() between the check
        // and the wait cannot be lost. A notify ends the wait early and runTimed runs at once.
        synchronized (mSynchObject) {
          if (!mTrigger) {
            waitUntilTargetTime();
          }
        }
        callRunTimed();
      }
    } catch (InterruptedException e1) {
    } finally {
      mRunnable.shutdown();
      if (null != mID) {
        unregisterThread(this);
      }
      try {
        Runtime.getRuntime().removeShutdownHook(mShutdownHook);
      } catch (IllegalStateException e2) {
      }
    }
  }

  private void waitUntilTargetTime() throws InterruptedException {
    long now = System.currentTimeMillis();
    // wait(0) would block until notified, so a target already reached or passed skips waiting.
    if (mTargetTime > now) {
      synchronized (mSynchObject) {
        mSynchObject.wait(mTargetTime - now);
      }
    }
  }

  private void callRunTimed() throws InterruptedException {
    // This is cleared before runTimed, so a trigger arriving while it runs makes the next call
    // start without waiting.
    mTrigger = false;
    mRunnable.runTimed();
    long now = System.currentTimeMillis();
    // The next target advances from the previous target, not from now, so the schedule does not
    // drift. It is then pushed to at least minDelay after runTimed returns. With period 10,
    // minDelay 5 and target 100, ending at 103 gives 110 and ending at 108 gives 113.
    mTargetTime += mPeriodL;
    // minDelay - opoznienie okreslone
    long minDelayTime = now + mMinDelayL;
    if (mTargetTime < minDelayTime) {
      mTargetTime = minDelayTime;
    }
  }

  private volatile Runnable mRunnable;

  private volatile boolean mTimeDilatationEnabled;

  private volatile boolean mStarted;

  private volatile boolean mTerminate;

  private volatile boolean mTrigger;

  private final Thread mThread;

  private volatile long mCalls;

  private volatile long mTargetTime;

  private volatile int mPeriodMillis;

  private volatile int mMinDelayMillis;

  private volatile int mInitialDelayMillis;

  private volatile long mPeriodL;

  private volatile long mMinDelayL;

  private volatile long mInitialDelayL;

  private volatile float mPeriodF;

  private volatile float mMinDelayF;

  private volatile float mInitialDelayF;

  private final String mID;

  private final XShutdownHook mShutdownHook;

  private final Object mSynchObject;

  private final Object mStartMonitor;

  private final Object mTerminateMonitor;

  private final LinkedList<Dependency> mDependencies;

  static {
    sStartNanos = System.nanoTime();
  }
  static {
    sRegisteredThreads = null;
    sPendingDependencies = null;
  }
  static {
    sTimeDilatation = 1.0F;
  }
  {
    mThread = new Thread(new XRun());
    mRunnable = null;
    mTimeDilatationEnabled = false;
    mStarted = false;
    mTerminate = false;
    mTrigger = false;
    mCalls = 0L;
    mTargetTime = 0L;
    // The defaults are period 10 ms, minDelay 5 ms and initialDelay 0, and the constructors copy
    // them through initTimeouts.
    mPeriodMillis = 10;
    mMinDelayMillis = 5;
    mInitialDelayMillis = 0;
    mSynchObject = new Object();
    mStartMonitor = new Object();
    mTerminateMonitor = new Object();
    mShutdownHook = new XShutdownHook();
    mDependencies = null;
  }

  public static float getTimeDilatation() {
    return sTimeDilatation;
  }

  public static void setTimeDilatation(float dilatation) {
    // Values below 1 are raised to 1, so 0.5 becomes 1.
    sTimeDilatation = (dilatation < 1F) ? 1F : dilatation;
  }

  private static Dependency getDependency(String threadID,
      XTimedThread dependant, int minTimes) {
    return null;
  }

  private static void registerThread(XTimedThread thread) {
  }

  private static void unregisterThread(XTimedThread thread) {
  }

  /**
   * This counts nanoseconds since this class was loaded.
   */
  private static long nanoTime() {
    return System.nanoTime() - sStartNanos;
  }

}
