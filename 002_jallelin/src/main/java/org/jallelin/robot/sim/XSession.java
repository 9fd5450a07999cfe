package org.jallelin.robot.sim;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.StringJoiner;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.swing.SwingUtilities;

import org.jallelin.robot.defs.EButtonType;
import org.jallelin.robot.defs.ESimulationMode;

/**
 * Class for holding all data that is related to one simulation.
 * <p>
 * This class allocates a new robot and registers itself with the audio
 * system and the sensor references.
 * <p>
 * This object provides methods to control the robot for example by means
 * of pressing buttons.
 * <p>
 * This object also supports the management of user defined objects, that
 * will receive the methods that manage the simulation state changes.
 */
public class XSession implements Runnable {

    /** How many nanoseconds are in one millisecond? */
    private static final long MILLION = 1000_000L;
    /**
     * Time period within which the simulation has to confirm being alive.
     * Robot time does not advance beyond the next confirmation time stamp.
     */
    private static final long CONFIRMATION_PERIOD = 3 * MILLION;

    /** The state of the session. */
    private volatile ESessionState mState = ESessionState.NEW;
    /** The thread that created this session. */
    private final Thread mCallingThread;
    /** ID of the session. */
    private final int mSessionID;
    /** The robot, that implements the behavior. */
    private final XRobot mRobot;
    /** Class name of the robot. */
    private final String mRobotClassName;
    /** Root path of the robot class files. */
    private final String mRobotRootPath;
    /** Monitor used to wait for the end of the robot execution. */
    private final Object mRobotExecutionMonitor = new Object();
    /** Whether the virtual robot has terminated the robot execution. */
    private volatile boolean mRobotExecutionEnded;
    /**
     * Monitoring Thread, either observing the simulation thread or the process
     * that runs the simulation code.
     */
    private volatile Thread mRobotMonitoringThread;
    /** Thread that implements this session. */
    private volatile Thread mSessionThread;
    /** Time stamp indicating, when the simulation was started. */
    private volatile long mTStart;
    /** Reference time stamp from which the "virtual robot time" is counted. */
    private volatile long mTStartRobot;
    /** Whether the robot time is currently halted. */
    private volatile boolean mIsPausing;
    /** time for next confirmation */
    private volatile long mTNextConfirmation;

    /** last "virtual robot time". */
    private AtomicLong mTRobot = new AtomicLong();
    /** User defined session handlers, mapped by their keys. */
    private TreeMap<String, ISessionHandler> mSessionHandlerMap = new TreeMap<>();

    //-------------------------------------------------------------
    //  Objects for data exchange with classes that are
    //  derived from BModelElement
    //-------------------------------------------------------------

    // ---------- use for 'init session' to all robot parts

    /** Utility for robot initialization. */
    final XInitSessionVFC mInitSessionVFC = new XInitSessionVFC();
    // ---------- use for 'start session' to all robot parts

    /** Utility for starting all robot components. */
    final XStartSessionVFC mStartSessionVFC = new XStartSessionVFC();
    // ---------- use for 'pause session' to all robot parts

    /** Utility for pausing all robot components. */
    final XPauseSessionVFC mPauseSessionVFC = new XPauseSessionVFC();
    // ---------- use for 'resume session' to all robot parts

    /** Utility for resuming all robot components. */
    final XResumeSessionVFC mResumeSessionVFC = new XResumeSessionVFC();
    // ---------- use for 'stop session' to all robot parts

    /** Utility for stopping all robot components. */
    final XStopSessionVFC mStopSessionVFC = new XStopSessionVFC();
    // ---------- use to update graphics on all robot parts

    /** Utility for updating all robot components. */
    final XUpdateGraphicsVFC mUpdateGraphicsVFC = new XUpdateGraphicsVFC();

    /**
     * Construct an object that allocates all data for a complete session.
     * Namely: instantiate a new robot and add it to the simulation model.
     * <p>
     * If the argument <i>robotClassName</i> has a &ne; null value, this
     * session can be restarted.
     * 
     * @param sessionID
     *            ID of this session.
     * @param robotClassName
     *            class name of the robot that will be associated with this
     *            session data; can be null.
     * @param robotRootPath
     *            path, pointing to the root of the class files.
     */
    XSession(int sessionID, String robotClassName, String robotRootPath) {
        mSessionID = sessionID;
        mRobotClassName = robotClassName;
        mRobotRootPath = robotRootPath;

        mCallingThread = Thread.currentThread();
        mRobotMonitoringThread = null;
        mSessionThread = null;

        // Leaves the session paused at robot time 0; init() calls this again on restart.
        initVolatileData();

        XAudioSystem.setSession(this);

        // robot and robot accessories
        mRobot = new XRobot(this);

        XSensorRef.setSession(this);

        // add robot to update list
        XSimulationModel.addUpdateElement(mRobot);
    } // constructor XSession

    /**
     * Initialize all 'volatile variables' (that are also used by init() on
     * restart). Given references will stay the same and are set in the
     * constructor only.
     */
    private void initVolatileData() {
        mRobotExecutionEnded = false;
        // Robot time stays at 0 until start() clears this flag.
        mIsPausing = true;

        // time stamp of the starting point with ref. of the Java VM
        mTStart = System.nanoTime();
        // use same move as for mTStart
        mTStartRobot = mTStart;
        // initial check for being alive time
        mTNextConfirmation = mTStart + CONFIRMATION_PERIOD;
        // "virtual robot time" has to be 0 here due to start condition
        mTRobot.set(0L);
    } // initVolatileData

    /**
     * Get the ID of the simulation session.
     * 
     * @return the simulation session ID.
     */
    public int getID() {
        return mSessionID;
    } // getID

    /**
     * Get robot within this simulation.
     * 
     * @return the robot object.
     */
    public XRobot getRobot() {
        return mRobot;
    } // getRobot

    /**
     * Get the current state of this session.
     * 
     * @return the state of this session.
     */
    public ESessionState getState() {
        return mState;
    } // getState

    /**
     * Initializes all parts of the robot and all session handlers and moves
     * the session to state INITIALIZED.
     * 
     * @throws IllegalStateException
     *             if the current state is not NEW or COMPLETED.
     */
    synchronized void init() {
        // A COMPLETED session may be initialized again for a restart; initVolatileData() then
        // resets all time stamps and the pause flag.
        if (ESessionState.NEW != mState && ESessionState.COMPLETED != mState) {
            throw new IllegalStateException(
                    "XSession.init(): Current state is " + mState.toString()
                            + " but has to be NEW or COMPLETED.");
        }

        initVolatileData();

        // recursively initialize all parts of the robot
        mRobot.traverseRootLeaf(mInitSessionVFC);

        // Handlers run after all robot parts; the state only changes once both are done, so an
        // exception leaves the previous state in place.
        for (ISessionHandler sh : sessionHandlers()) {
            sh.initSession();
        }

        mState = ESessionState.INITIALIZED;
    } // init

    /**
     * Starts the robot and the session thread and moves the session to state
     * RUNNING.
     * 
     * @throws IllegalStateException
     *             if the current state is not INITIALIZED.
     */
    synchronized void start() {
        if (ESessionState.INITIALIZED != mState) {
            throw new IllegalStateException(
                    "XSession.start(): Current state is " + mState.toString()
                            + " but has to be INITIALIZED.");
        }

        // Robot time counts from here, not from init(); the time between init() and start() is not
        // robot time.
        mTStartRobot = System.nanoTime();
        mIsPausing = false;

        // recursively start all parts of the robot
        mRobot.traverseRootLeaf(mStartSessionVFC);

        for (ISessionHandler sh : sessionHandlers()) {
            sh.startSession();
        }

        // Robot is master in this process: a thread watches the creating thread, whose end marks
        // the end of the robot. Robot is master in a separate process: no monitoring thread is
        // started here. Otherwise the session launches the robot itself, either as a process or as
        // a thread.
        if (Env.ROBOT_IS_MASTER) {
            if (!Env.ROBOT_RUNS_IN_SEPARATE_PROCESS) {
                // robot runs in the calling thread of this process
                mRobotMonitoringThread = new Thread(new RobotThreadObserver());
                mRobotMonitoringThread.start();
            }
        } else {
            if (Env.ROBOT_RUNS_IN_SEPARATE_PROCESS) {
                // start the process, that simulates the robot code
                mRobotMonitoringThread = new Thread(new RobotProcessCreator());
                mRobotMonitoringThread.start();
            } else {
                // run thread in same virtual machine, but in a separate thread
                mRobotMonitoringThread = new Thread(new RobotThreadCreator());
                mRobotMonitoringThread.start();
            }
        }

        // At most one session thread is created per start; complete() clears the reference when
        // the robot is not master, so a restarted session gets a new thread.
        if (null == mSessionThread) {
            mSessionThread = new Thread(this, "XSession.Session#" + mSessionID);
            mSessionThread.start();
        }

        mState = ESessionState.RUNNING;
    } // start

    /**
     * Pause the robot. The robot time is halted.
     * 
     * @throws IllegalStateException
     *             if the current state is not RUNNING.
     */
    synchronized void pause() {
        if (ESessionState.RUNNING != mState) {
            throw new IllegalStateException(
                    "XSession.pause(): Current state is " + mState.toString()
                            + " but has to be RUNNING.");
        }

        // Must run before mIsPausing is set: this stores the robot time reached up to now in
        // mTRobot, which is the value frozen for the pause and later used by resume().
        nanoTimeRobot();
        mIsPausing = true;

        // recursively pause execution in all parts of the robot
        mRobot.traverseRootLeaf(mPauseSessionVFC);

        for (ISessionHandler sh : sessionHandlers()) {
            sh.pauseSession();
        }

        mState = ESessionState.PAUSING;
    } // pause

    /**
     * Resume the robot. The robot time continues.
     * 
     * @throws IllegalStateException
     *             if the current state is not PAUSING.
     */
    synchronized void resume() {
        if (ESessionState.PAUSING != mState) {
            throw new IllegalStateException(
                    "XSession.resume(): Current state is " + mState.toString()
                            + " but has to be PAUSING.");
        }

        // Back-date the robot start by the frozen robot time so counting continues where pause()
        // left off. Example: frozen at 5 ms, clock now at 100 ms: mTStartRobot becomes 95 ms and
        // the next reading starts at 5 ms.
        mTStartRobot = System.nanoTime() - mTRobot.get();
        mIsPausing = false;

        // recursively resume all parts of the robot
        mRobot.traverseRootLeaf(mResumeSessionVFC);

        for (ISessionHandler sh : sessionHandlers()) {
            sh.resumeSession();
        }

        mState = ESessionState.RUNNING;
    } // resume

    /**
     * Stop the session. The robot time is halted, all robot parts and session
     * handlers are stopped and the session moves to state STOPPED.
     * 
     * @throws IllegalStateException
     *             if the current state is not RUNNING.
     */
    synchronized void stop() {
        if (ESessionState.RUNNING != mState) {
            throw new IllegalStateException(
                    "XSession.stop(): Current state is " + mState.toString()
                            + " but has to be RUNNING.");
        }

        // Same order as in pause(): record the latest robot time before freezing it.
        nanoTimeRobot();
        mIsPausing = true;

        // recursively stop all execution in the robot
        mRobot.traverseRootLeaf(mStopSessionVFC);

        for (ISessionHandler sh : sessionHandlers()) {
            sh.stopSession();
        }

        System.runFinalization();
        System.gc();

        mState = ESessionState.STOPPED;
    } // stop

    /**
     * Complete this session. Every session handler is completed and the
     * handler it returns is kept for the next session run.
     * 
     * @throws IllegalStateException
     *             if the current state is not STOPPED.
     */
    synchronized void complete() {
        if (ESessionState.STOPPED != mState) {
            throw new IllegalStateException(
                    "XSession.cleanup(): Current state is " + mState.toString()
                            + " but has to be STOPPED.");
        }

        // The iterator walks a copy taken under the map lock; the map is emptied at once so that
        // handlers returned by completeSession() go into it and never into the list being iterated.
        Iterator<ISessionHandler> iter;
        // immediately empty the map (no SessionHandler references
        // during handler complete) and put all handlers that move through
        // {STOPPED ... COMPLETED} from the copy back into the map
        synchronized (mSessionHandlerMap) {
            iter = sessionHandlers().iterator();
            mSessionHandlerMap.clear();
        }

        while (iter.hasNext()) {
            ISessionHandler h1 = iter.next();

            // first remove ...
            iter.remove();

            // ... then handle
            ISessionHandler h2 = h1.completeSession();

            // A null result also counts as not equal, so a dropped handler is told that it was
            // removed.
            if (!h1.equals(h2)) {
                // old handler is replaced or dropped
                h1.handlerRemoved(this);
            }

            // A kept or replacing handler goes into the fresh map; since that map starts empty,
            // handlerAdded() is called for it again unless an equal handler already sits under the
            // same key.
            if (null != h2) {
                // under key h2.getKey() add h2 as new map element ...
                addSessionHandler(h2);
            }
        }

        // Clearing the reference lets the next start() create a new session thread; when the robot
        // is master the reference is kept and start() does not create another one.
        if (!Env.ROBOT_IS_MASTER) {
            mSessionThread = null;
        }

        mState = ESessionState.COMPLETED;
    } // complete

    /**
     * Terminate the session. All session handlers are notified and the
     * session thread is waited for.
     */
    void terminate() {
        synchronized (this) {
            // Set without a state check; run() reads TERMINATING to skip its delay and the robot
            // signal.
            mState = ESessionState.TERMINATING;

            for (ISessionHandler sh : sessionHandlers()) {
                sh.terminateSession();
            }
        }

        // Waits for run() to finish; an interrupt ends the wait early and is swallowed.
        if (null != mSessionThread) {
            try {
                mSessionThread.join();
            } catch (InterruptedException ex) {
                // do nothing
            }
        }
    } // terminate

    /**
     * Indicate, that the robot has stopped execution. Wakes up the session
     * thread that waits for the end of the robot execution.
     */
    void robotExecutionEnded() {
        // The flag makes repeated reports harmless and lets run() skip waiting when the end was
        // reported before it took the monitor.
        synchronized (mRobotExecutionMonitor) {
            if (!mRobotExecutionEnded) {
                mRobotExecutionEnded = true;
                mRobotExecutionMonitor.notifyAll();
            }
        }
    } // robotExecutionEnded

    /**
     * Determine, whether this session can be restarted.
     * 
     * @return <i>true</i> if (and only if) a robot class name is known for
     *         this session.
     */
    public boolean canBeRestarted() {
        return (null != mRobotClassName);
    } // canBeRestarted

    /**
     * Resets the preferences to their default values.
     */
    public synchronized void resetPreferences() {
        XPreferences.reset();
    } // resetPreferences

    /**
     * Imports preferences from a given XML source.
     * 
     * @param prefXmlString
     *        XML source passed to the preferences import.
     */
    public synchronized void importPreferences(String filePath) {
        XPreferences.importFromXML(filePath);
    } // importPreference

    /**
     * Imports a preferences file belonging to a given class.
     * <p>
     * The class name is converted into a relative path name and the extension
     * <i>.xml</i> is appended. If a readable file exists at this path relative
     * to the current directory it is imported, otherwise the same path below
     * <i>bin</i> is passed to the import.
     * 
     * @param className
     *        name of the class for which a preferences file should be imported.
     */
    public synchronized void importPreferencesByClass(String className) {
        // Example: class a.b.C gives a/b/C.xml on Unix-like systems; if that is not a readable
        // file, bin/a/b/C.xml is passed on without a check.
        String filePath = className.replace('.', File.separatorChar) + ".xml";
        File file = new File(filePath);
        if (file.isFile() && file.canRead()) {
            XPreferences.importFromXML(file);
        } else {
            XPreferences.importFromXML("bin" + File.separatorChar + filePath);
        }
    } // importPreferencesByClass

    /**
     * Set one of the robot's buttons pressed for a specific number of
     * milliseconds.
     * <p>
     * The button will be set to unpressed after the given period of time.
     * Periods shorter than 20 milliseconds are raised to 20 milliseconds.
     * 
     * @param buttonID
     *            the type of the button, that is to be pressed.
     * @param nMilliSeconds
     *            the number of milliseconds, that the button is expected to be
     *            set to "pressed".
     */
    public void pressButton(EButtonType buttonID, int nMilliSeconds) {
        // Example: 5 ms becomes 20 ms; zero and negative values are raised to 20 ms as well.
        if (nMilliSeconds < 20) {
            // correction for prohibition of too short periods
            nMilliSeconds = 20;
        }

        mRobot.getButton(buttonID).setPressedForPeriod(nMilliSeconds);
    } // pressButton

    /**
     * Add an object, that will receive the methods, which will be called when a
     * session reaches a specific state. Handlers that are <i>null</i> or have
     * a <i>null</i> key are ignored.
     * 
     * @param sessionHandler
     *            the object that can handle all methods that would be necessary.
     */
    public void addSessionHandler(ISessionHandler sessionHandler) {
        // getKey() is called outside the lock; a null handler or a null key leaves the map
        // unchanged.
        if (null != sessionHandler) {
            String key = sessionHandler.getKey();

            synchronized (mSessionHandlerMap) {
                if (null != key) {
                    ISessionHandler replaced =
                            mSessionHandlerMap.put(key, sessionHandler);

                    // Putting an equal handler under its key again fires no callback; a different
                    // previous handler gets handlerRemoved() before the new one gets
                    // handlerAdded(). Callbacks run while the map lock is held.
                    if (null == replaced) {
                        sessionHandler.handlerAdded(this);
                    } else if (!replaced.equals(sessionHandler)) {
                        // handler removed
                        replaced.handlerRemoved(this);
                        // handler added, but was not identical with a replaced
                        // handler
                        sessionHandler.handlerAdded(this);
                    }
                }
            } // synchronized map
        }
    } // addSessionHandler

    /**
     * Gets the currently associated {@link ISessionHandler} object.
     * 
     * @param key
     *            the key, of which the {@link ISessionHandler} is requested.
     * @return the currently associated {@link ISessionHandler} object or
     *         <i>null</i> if
     *         this key is not assigned to any handler.
     */
    public ISessionHandler getSessionHandler(String key) {
        synchronized (mSessionHandlerMap) {
            return mSessionHandlerMap.get(key);
        }
    } // getSessionHandler

    /**
     * Remove the session handler registered under the given key.
     * 
     * @param key
     *            the key of the handler to remove.
     * @return the found handler or <i>null</i>, if this did not exist.
     */
    public ISessionHandler removeSessionHandler(String key) {
        synchronized (mSessionHandlerMap) {
            ISessionHandler removed = mSessionHandlerMap.remove(key);

            if (null != removed) {
                // handler recognizes, that it was removed
                removed.handlerRemoved(this);
            }

            return removed;
        } // synchronized removed
    } // removeSessionHandler

    public void clearSessionHandlers() {
        synchronized (mSessionHandlerMap) {
            Iterator<ISessionHandler> iter =
                    mSessionHandlerMap.values().iterator();

            // Each handler is taken out before it is told, so it is no longer in the map during
            // handlerRemoved().
            while (iter.hasNext()) {
                ISessionHandler h = iter.next();
                iter.remove();
                h.handlerRemoved(this);
            }
        }
    } // clearSessionHandlers

    /**
     * Copy the current session handlers while holding the map lock.
     * 
     * @return a list of the currently registered handlers.
     */
    private ArrayList<ISessionHandler> sessionHandlers() {
        synchronized (mSessionHandlerMap) {
            return new ArrayList<>(mSessionHandlerMap.values());
        }
    } // sessionHandlers

    /**
     * Get the current session data: state, robot time and dynamics update
     * count.
     * 
     * @return new session data object.
     */
    public XSessionData getSessionData() {
        // Reading robot time here also stores it in mTRobot.
        return new XSessionData(mState, nanoTimeRobot(),
                XSimulationModel.getDynamicsUpdateCount());
    } // getSessionData

    /**
     * Gives the current time in this session in milliseconds.
     * 
     * @return the current time since the session was initialized.
     */
    public long currentTimeMillis() {
        return nanoTime() / MILLION;
    } // currentTimeMillis

    /**
     * Gives the current time in this session in nanoseconds.
     * 
     * @return the current time since the session was initialized.
     */
    public long nanoTime() {
        // Counts wall time from the last initVolatileData() call, pauses included.
        return System.nanoTime() - mTStart;
    } // nanoTime

    /**
     * Delay by the given milliseconds.
     * 
     * @param millis
     *            the delay in milliseconds.
     */
    public static void msDelay(long millis) {
        // Values of millis above Long.MAX_VALUE / MILLION make the product wrap; a negative result
        // gives no delay.
        nsDelay(millis * MILLION);
    } // msDelay

    /**
     * Delay by the given nanoseconds.
     * <p>
     * If the simulation is stopped by calling <i>Thread.interrupt()</i> we
     * silently catch the <i>InterruptedException</i> and set the interrupted
     * state of the currentThread.
     * 
     * @param nanos
     *            the delay in nanoseconds.
     */
    public static void nsDelay(long nanos) {
        if (nanos > 0L) {
            // Thread.sleep() takes milliseconds plus 0 to 999999 extra nanoseconds. Example:
            // 2_500_000 ns gives 2 ms and 500_000 ns. Zero or negative delays return at once.
            int nanosPart = (int) (nanos % MILLION);
            long millis = (nanos - nanosPart) / MILLION;

            // An interrupt ends the delay early, and the interrupted flag is set again so callers
            // such as nsDelayRobot() can see it.
            try {
                Thread.sleep(millis, nanosPart);
            } catch (InterruptedException ex) {
                // quit delay
                Thread.currentThread().interrupt();
            }
        }
    } // nsDelay

    /**
     * The simulation time, the robot has used. Pauses are not counted.
     * 
     * @return the virtual robot's time in a metric of milliseconds.
     */
    public long currentTimeMillisRobot() {
        return nanoTimeRobot() / MILLION;
    } // currentTimeMillisRobot

    /**
     * The simulation time, the robot has used. Pauses are not counted.
     * 
     * @return the virtual robot's time in a metric of nanoseconds.
     */
    public long nanoTimeRobot() {
        // While paused the stored value is returned unchanged, so robot time stands still; it is 0
        // from initVolatileData() until start() clears the pause flag.
        if (!mIsPausing) {
            long currentTRobot;
            long tNow;
            long oldTRobot;

            // Compare-and-set loop: several threads may read robot time at once, and the stored
            // value only ever grows. If another thread stored a later value in between, the loop
            // recomputes with a fresh clock reading.
            do {
                tNow = System.nanoTime();
                long tNextConfirmation = mTNextConfirmation;

                // Robot time never runs past the next confirmation stamp. Example: robot start at
                // 0, next confirmation at 3 ms, clock at 10 ms: robot time is reported as 3 ms
                // until notifySimulationIsAlive() is called.
                if (tNow > tNextConfirmation) {
                    // prohibits time explosion in case that the user stops the
                    // simulation process e.g. by stopping the Java process in a
                    // debugger
                    tNow = tNextConfirmation;
                }

                currentTRobot = tNow - mTStartRobot;

                oldTRobot = mTRobot.get();

                // A result not above the stored value (clock capped, or mTStartRobot moved forward
                // by notifySimulationIsAlive()) keeps the stored value, so readers never see robot
                // time go backwards.
                if (currentTRobot <= oldTRobot) {
                    // regard time travel, keep old value
                    return oldTRobot;
                }
            } while (!mTRobot.compareAndSet(oldTRobot, currentTRobot));

            return currentTRobot;
        }

        return mTRobot.get();
    } // nanoTimeRobot

    /**
     * Confirms that the simulation process is alive. Time that passed after
     * the last confirmation period expired is not counted as robot time.
     */
    public void notifySimulationIsAlive() {
        long tNow = System.nanoTime();

        if (!mIsPausing) {
            // How far the confirmation deadline was overrun; this is only taken into account while
            // robot time runs.
            long timeout = tNow - mTNextConfirmation;

            // Shift the robot start by the overrun so the gap is not counted as robot time.
            // Example: deadline at 10 ms, call at 14 ms: mTStartRobot moves 4 ms later, matching
            // the cap that nanoTimeRobot() applied.
            if (timeout > 0L) {
                // simulation has not been confirmed (has not shown signs of
                // life) during CONFIRMATION_PERIOD => regard lost time
                // (i.e. stray breakpoint)
                mTStartRobot += timeout;
            }
        }

        // next check time
        mTNextConfirmation = tNow + CONFIRMATION_PERIOD;
    } // notifySimulationIsAlive

    /**
     * Delay by the given milliseconds of robot time, i.e. paused time is not
     * counted.
     * 
     * @param millis
     *            the delay in milliseconds.
     */
    public void msDelayRobot(long millis) {
        // Same overflow limit as msDelay(): the product wraps for very large millis, and a
        // negative result gives no delay.
        nsDelayRobot(millis * MILLION);
    } // msDelayRobot

    /**
     * Delay by the given nanoseconds of robot time, i.e. paused time is not
     * counted.
     * 
     * @param nanos
     *            the delay in nanoseconds.
     */
    public void nsDelayRobot(long nanos) {
        // Zero or negative nanos return without sleeping.
        long tNow = nanoTimeRobot();
        long currDelay = nanos;

        while (currDelay > 0L) {
            nsDelay(currDelay);

            // Stops on interrupt; nsDelay() has restored the flag, so it stays set for the caller.
            if (Thread.currentThread().isInterrupted()) {
                break;
            }

            // Remaining delay in robot time. Paused time does not advance the robot clock, so the
            // loop keeps sleeping through a pause. Example: 5 ms requested with a 2 ms pause
            // inside takes about 7 ms of wall time.
            currDelay = nanos - (nanoTimeRobot() - tNow);
        }
    } // nsDelayRobot

    /**
     * Updates the graphics items of the robot from the given dynamics data.
     * 
     * @param dynamicData
     *            the dynamic relevant robot data.
     */
    public void updateGraphics(XRobot.XDynamicData dynamicData) {
        // The dynamics data is applied first; the traversal then runs leaf to root.
        mRobot.prepareGraphicsUpdate(dynamicData);
        // traverse all robot parts for updating graphics elements
        mRobot.traverseLeafRoot(mUpdateGraphicsVFC);
    } // updateGraphics

    //-------------------------------------------------------------
    //  Session runnable
    //-------------------------------------------------------------

    /**
     * Waits for the end of the robot execution. Unless the simulation is
     * hidden, the session is then stopped, a robot signal is played and the
     * session is completed; if the robot is master, the simulation process is
     * terminated afterwards.
     */
    @Override
    public void run() {
        // wait for virtual robot terminating its execution
        synchronized (mRobotExecutionMonitor) {
            // If the end was already reported, a wait would never be woken, so the flag is checked
            // while holding the monitor. An interrupt also ends the wait.
            if (!mRobotExecutionEnded) {
                try {
                    // release lock and wait for notification
                    mRobotExecutionMonitor.wait();
                } catch (InterruptedException ex) {
                    // ignore
                }
            }
        }

        mRobotMonitoringThread = null;
        // In HIDDEN mode the session stays in its current state after the robot ends.
        if (XSimulation.getMode() != ESimulationMode.HIDDEN) {
            // stop() and complete() throw unless the state fits, so each step is guarded; a
            // session that is pausing when the robot ends is neither stopped nor completed here.
            if (ESessionState.RUNNING == mState) {
                // stop all dynamics since the robot execution has ended
                stop();
            }

            // A terminating session skips the half-second delay and the robot signal.
            if (ESessionState.TERMINATING != mState) {
                // wait 0.5 seconds
                msDelay(500L);
            }

            if (ESessionState.TERMINATING != mState) {
                // short robot signal to indicate stopping of the simulation
                // process
                XAudioSystem.playRobotSignal();
            }

            if (ESessionState.STOPPED == mState) {
                // complete the session handlers
                complete();
            }

            // Runs on the Swing event thread, which sleeps one second before the process is
            // terminated.
            if (Env.ROBOT_IS_MASTER && ESessionState.COMPLETED == mState) {
                SwingUtilities.invokeLater(new Runnable() {

                    @Override
                    public void run() {
                        XSession.msDelay(1000L);
                        XSimulation.terminateSimulationProcess();
                    }
                });
            }
        }
    } // run

    //-------------------------------------------------------------
    //  nested classes
    //-------------------------------------------------------------

    /**
     * Virtual function call that initializes a model element for a new
     * session run.
     */
    static class XInitSessionVFC extends BModelVirtFuncCall {
        /**
         * Perform the data initialization of the passed model data element.
         * 
         * @param modelElement
         *            model element which to apply this operation on.
         */
        @Override
        public void execute(BModelElement modelElement) {
            modelElement.initSession();
        } // execute
    } // class XInitSessionVFC

    /**
     * Virtual function call that starts a model element.
     */
    static class XStartSessionVFC extends BModelVirtFuncCall {
        /**
         * Start the passed model data element.
         * 
         * @param modelElement
         *            model element which to apply this operation on.
         */
        @Override
        public void execute(BModelElement modelElement) {
            modelElement.startSession();
        } // execute
    } // class XStartSessionVFC

    /**
     * Virtual function call that pauses a model element.
     */
    static class XPauseSessionVFC extends BModelVirtFuncCall {
        /**
         * Pause the session.
         * 
         * @param modelElement
         *            model element which to apply this operation on.
         */
        @Override
        public void execute(BModelElement modelElement) {
            modelElement.pauseSession();
        } // execute
    } // class XPauseSessionVFC

    /**
     * Virtual function call that resumes a model element.
     */
    static class XResumeSessionVFC extends BModelVirtFuncCall {
        /**
         * Resume the session.
         * 
         * @param modelElement
         *            model element which to apply this operation on.
         */
        @Override
        public void execute(BModelElement modelElement) {
            modelElement.resumeSession();
        } // execute
    } // class XResumeSessionVFC

    /**
     * Virtual function call that stops a model element.
     */
    static class XStopSessionVFC extends BModelVirtFuncCall {
        /**
         * Stop the session.
         * 
         * @param modelElement
         *            model element which to apply this operation on.
         */
        @Override
        public void execute(BModelElement modelElement) {
            modelElement.stopSession();
        } // execute
    } // class XStopSessionVFC

    /**
     * Virtual function call that updates the graphics of a model element.
     */
    static class XUpdateGraphicsVFC extends BModelVirtFuncCall {
        /**
         * Update the graphics of the passed model element.
         * 
         * @param modelElement
         *            model element which to apply this operation on.
         */
        @Override
        public void execute(BModelElement modelElement) {
            modelElement.updateGraphics();
        } // execute
    } // class XUpdateGraphicsVFC

    /**
     * Starts the robot in a separate Java process, forwards the output of the
     * process and reports the end of the robot execution.
     */
    private class RobotProcessCreator implements Runnable {
        @Override
        public void run() {
            Process proc = null;

            // Launches the java executable of the running JVM; the path form depends on
            // Env.WINDOWS.
            String javaVM =
                    System.getProperty("java.home") +
                          (Env.WINDOWS ? "\\bin\\java.exe" : "/bin/java");
            ArrayList<String> cmdArr = new ArrayList<>();
            // ProcessBuilder uses the list it is given, so the entries added below still form the
            // command.
            ProcessBuilder procBuilder = new ProcessBuilder(cmdArr);

            procBuilder.directory(new File(mRobotRootPath));
            // fill the list for starting 'virtual robot process'
            cmdArr.add(javaVM);
            cmdArr.add("-Dorg.jallelin.sim.uuid=" + Env.SIM_UUID);
            cmdArr.add("-Dorg.jallelin.sim.session.id=" + mSessionID);
            cmdArr.add("-Dorg.jallelin.rmi.port=" + Env.RMI_PORT);
            cmdArr.add("-cp");
            // The robot root is appended to the class path and is also the working directory of
            // the child process, so each entry is handed on as an absolute path.
            StringJoiner classPath = new StringJoiner(File.pathSeparator);
            for (String entry : (Env.CLASS_PATH + File.pathSeparator + mRobotRootPath).split(File.pathSeparator)) {
                classPath.add(new File(entry).getAbsolutePath());
            }
            cmdArr.add(classPath.toString());
            cmdArr.add(mRobotClassName);

            try {
                proc = procBuilder.start();
            } catch (IOException ex) {
                robotExecutionEnded();
                throw new InternalError(
                        "Internal error in XSession: Failed to start robot process.");
            }

            BufferedInputStream bis =
                    new BufferedInputStream(proc.getInputStream());
            InputStreamReader isr = new InputStreamReader(bis);
            BufferedReader rdOut = new BufferedReader(isr);

            bis = new BufferedInputStream(proc.getErrorStream());
            isr = new InputStreamReader(bis);

            BufferedReader rdErr = new BufferedReader(isr);
            boolean running = true;

            // Polls every 10 ms; ready() keeps the reads from blocking, so the exit check is
            // reached on each round.
            while (running) {
                // reduce effort of endless loop by suspending for a short
                // period
                msDelay(10L);

                try {
                    // exitValue() throws IllegalThreadStateException while the process runs; a
                    // returned value ends the polling.
                    proc.exitValue();
                    // exitValue() succeeds only after the process has ended
                    running = false;
                } catch (IllegalThreadStateException ex) {
                    // process still running
                }

                try {
                    while (rdOut.ready()) {
                        String line;

                        // readLine() returns null at end of stream, which ends the inner loop.
                        if ((line = rdOut.readLine()) != null) {
                            System.out.println(line);
                        } else {
                            break;
                        }
                    }
                } catch (IOException ex) {
                    // probably we do not have output
                }

                try {
                    while (rdErr.ready()) {
                        String line;

                        if ((line = rdErr.readLine()) != null) {
                            System.err.println(line);
                        } else {
                            break;
                        }
                    }
                } catch (IOException ex) {
                    // probably we do not have output
                }
            } // while (running)

            // tell the session that the robot execution was finished
            robotExecutionEnded();
        } // run
    } // class RobotProcessCreator

    /**
     * Runs the static main method of the robot class in this virtual machine
     * and reports the end of the robot execution.
     */
    private class RobotThreadCreator implements Runnable {
        public void run() {
            runRobot();
            // tell the session that the robot execution was finished, after an error too
            robotExecutionEnded();
        } // run

        private void runRobot() {
            Class robotClass = null;

            try {
                // Class.forName() also initializes the class, so a failing static initializer
                // arrives as ExceptionInInitializerError, which is caught before the broader
                // LinkageError. The class is loaded from the robot root folder.
                robotClass = Class.forName(mRobotClassName, true, new URLClassLoader(
                        new URL[] { new File(mRobotRootPath).toURI().toURL() }));
            } catch (ExceptionInInitializerError err) {
                System.err.println(XMsg.INIT_CLASS_ERROR);
                System.err.print(XMsg.CLASS);
                System.err.print(" ");
                System.err.println(mRobotClassName);
                System.err.print(XMsg.ERROR_TYPE);
                System.err.println(" ExceptionInInitializerError");
                return;
            } catch (LinkageError err) {
                System.err.println(XMsg.INIT_CLASS_ERROR);
                System.err.print(XMsg.CLASS);
                System.err.print(" ");
                System.err.println(mRobotClassName);
                System.err.print(XMsg.ERROR_TYPE);
                System.err.println(" LinkageError");
                return;
            } catch (ClassNotFoundException | MalformedURLException ex) {
                System.err.println(XMsg.INIT_CLASS_ERROR);
                System.err.print(XMsg.CLASS);
                System.err.print(" ");
                System.err.println(mRobotClassName);
                System.err.print(XMsg.ERROR_TYPE);
                System.err.println(" ClassNotFoundException");
                return;
            }

            if (null == robotClass) {
                System.err.println(XMsg.INIT_CLASS_ERROR);
                System.err.print(XMsg.CLASS);
                System.err.print(" ");
                System.err.println(mRobotClassName);
                System.err.print(XMsg.ERROR_TYPE);
                System.err.println("Object construction failed.");
                return;
            }

            MethodHandles.Lookup lookup = MethodHandles.lookup();
            MethodType mainType = MethodType.methodType(void.class,
                    new Class[] { String[].class });
            MethodHandle mainMethodHandle = null;

            try {
                // Finds only a static main(String[]) returning void that is accessible from this
                // class; otherwise one of the two exceptions below is raised.
                mainMethodHandle = lookup.findStatic(robotClass, "main", mainType);
            } catch (NoSuchMethodException ex) {
                System.err.println(XMsg.ACCESS_METHOD_ERROR);
                System.err.print(XMsg.CLASS);
                System.err.print(" ");
                System.err.println(mRobotClassName);
                System.err.print(XMsg.METHOD);
                System.err.println(" static main");
                System.err.print(XMsg.ERROR_TYPE);
                System.err.println(" NoSuchMethodException");
                return;
            } catch (IllegalAccessException ex) {
                System.err.println(XMsg.ACCESS_METHOD_ERROR);
                System.err.print(XMsg.CLASS);
                System.err.print(" ");
                System.err.println(mRobotClassName);
                System.err.print(XMsg.METHOD);
                System.err.println(" static main");
                System.err.print(XMsg.ERROR_TYPE);
                System.err.println(" IllegalAccessException");
                return;
            }

            if (null == mainMethodHandle) {
                System.err.println(XMsg.ACCESS_METHOD_ERROR);
                System.err.print(XMsg.CLASS);
                System.err.print(" ");
                System.err.println(mRobotClassName);
                System.err.print(XMsg.METHOD);
                System.err.println(" static main");
                System.err.print(XMsg.ERROR_TYPE);
                System.err.println(" Creation of method handle failed.");
                return;
            }

            try {
                // The cast makes the null the single String[] argument, so main receives null
                // rather than an empty array. Any Throwable thrown by main is reported here and
                // the method returns.
                mainMethodHandle.invoke((Object[]) null);
            } catch (Throwable ex) {
                System.err.println(XMsg.ACCESS_METHOD_ERROR);
                System.err.print(XMsg.CLASS);
                System.err.print(" ");
                System.err.println(mRobotClassName);
                System.err.print(XMsg.METHOD);
                System.err.println(" static main");
                System.err.print(XMsg.ERROR_TYPE);
                System.err.print(" ");
                System.err.println(ex.getMessage());
                return;
            }
        } // runRobot
    } // class RobotThreadCreator

    /**
     * Waits for the thread that created the session to end and reports the
     * end of the robot execution.
     */
    private class RobotThreadObserver implements Runnable {
        public void run() {
            // Joins the thread that constructed this session; its end is taken as the end of the
            // robot, and the end is reported even if the join is interrupted.
            try {
                // wait for the calling thread to end
                mCallingThread.join();
            } catch (InterruptedException ex) {
                // interruption is ok, reporting must be done in everyway
            }

            // tell the session that the robot execution was finished
            robotExecutionEnded();
        } // run
    } // class RobotThreadObserver

} // class XSession
