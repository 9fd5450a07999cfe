/*
 * Forwards every ISimulation call to a remote ISimulationServer that the constructor finds by RMI
 * name lookup and accepts only if the server's UUID equals Env.SIM_UUID. Each forwarding method is
 * bracketed by enterMethod and leaveMethod, which keep mUserCount equal to the number of calls in
 * flight. shutdownConnection sets mTerminating, waits on mUsageMonitor until that count drains,
 * then unexports the server reference. A RemoteException during a call goes through
 * simulationAborted, which throws IllegalStateException unless termination has begun, in which
 * case the call returns its default value.
 */
package org.jallelin.robot.sim;

import java.rmi.Naming;
import java.rmi.NoSuchObjectException;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Proxy to communicate with the simulation server.
 * Forwards the calls of the interface {@link ISimulation} to the remote object {@link ISimulationServer}.
 */
public class XSimulationProxy implements ISimulation {


    /**
     * Set only by the constructor: null while lookups fail, and reset to null before throwing when
     * the UUID check fails.
     */
    private ISimulationServer mSimulationServer = null;
    /**
     * Count of threads currently between enterMethod and leaveMethod (or simulationAborted);
     * shutdownConnection waits for it to reach zero before unexporting.
     */
    private AtomicInteger mUserCount = new AtomicInteger(0);
    /**
     * Volatile so the flag set by shutdownConnection is seen by callers on other threads without
     * locking; nothing in this class sets it back to false.
     */
    private volatile boolean mTerminating = false;
    /**
     * shutdownConnection waits on this monitor, and enterMethod or leaveMethod notify it when the
     * count falls to zero while terminating.
     */
    private final Object mUsageMonitor = new Object();
    /**
     * Used only to park callers that arrive after termination began; no method in this class
     * notifies it, so a parked thread resumes only on interruption or a spurious wakeup.
     */
    private final Object mThreadGetter = new Object();


    /**
     * Creates a new instance of XSimulationProxy.
     * This constructor is package visible.
     */
    XSimulationProxy() {
        {
            // Up to 100 lookup attempts, each preceded by a pause, so even a server that is
            // already registered costs one pause.
            for (int i = 0; i < 100; i++) {
                // Delay before each attempt, giving the simulation tool time to bind its server
                // under Env.RMI_SERVER.
                SIMAdapter.getSIMAdapter().nsDelaySystem(100000000L);
                try {
                    // Any lookup failure (not bound, malformed name, connection refused, wrong
                    // type on the cast) is swallowed and leaves the field null, so the loop simply
                    // tries again.
                    mSimulationServer = (ISimulationServer) Naming.lookup(Env.RMI_SERVER);
                } catch (Exception e) {
                }
                // Stop retrying as soon as one lookup succeeds.
                if (mSimulationServer != null) {
                    break;
                }
            }

            // All 100 attempts failed; the proxy cannot be used without a server, so construction
            // fails.
            if (mSimulationServer == null) {
                throw new IllegalStateException("XSimulationProxy: Failed to connect to simulation server. Please restart simulation tool.");
            }

            // Stays null if the remote call fails, which the equals test below then rejects.
            String simuUUID = null;
            try {
                // The UUID identifies which simulation instance answered the lookup.
                simuUUID = mSimulationServer.simulationGetUUID();
            } catch (RemoteException ex) {
                // Converts the communication failure into an IllegalStateException that propagates
                // out of the constructor, because mTerminating is still false here.
                simulationAborted();
            }

            // Rejects a server belonging to another simulation run; calling equals on Env.SIM_UUID
            // keeps a null simuUUID from causing a NullPointerException.
            if (!Env.SIM_UUID.equals(simuUUID)) {
                mSimulationServer = null;
                throw new IllegalStateException("XSimulationProxy: Failed to connect to simulation server. Please restart simulation tool.");
            }
        }
    }


    /**
     * Programm execution shall be terminated, disable the proxy.
     * When this method returns, it is
     * guaranteed that no other thread is executing a method of this class.
     * This method may block until currently running threads have finished their
     * tasks.
     */
    public void shutdownConnection() {
        /*
         ** If some threads are currently in a code fragment between enterMethod() and
         ** leaveMethod(), wait until they exited this code fragment, then disable the
         * proxy.
         */
        mTerminating = true;
        // Taken before reading the count so that a caller finishing between the test and wait()
        // cannot notify before this thread is waiting; notifiers must hold this same monitor.
        synchronized (mUsageMonitor) {
            try {
                // Waits only when calls are in flight; with a count of zero the proxy is disabled
                // immediately.
                if (mUserCount.get() > 0) {
                    // Releases mUsageMonitor and sleeps until enterMethod or leaveMethod observes
                    // the count reach zero while terminating and calls notifyAll.
                    mUsageMonitor.wait();
                }
            } catch (InterruptedException ex) {
                // Interruption cuts the wait short; the method then unexports anyway rather than
                // waiting again.
                Thread.currentThread().interrupt();		// restore the interrupted status
            }
        }

        try {
            // The force flag unexports even if remote calls are pending; a NoSuchObjectException
            // (reference not exported) is ignored because the goal is only that it is no longer
            // exported.
            UnicastRemoteObject.unexportObject(mSimulationServer, true);
        } catch (NoSuchObjectException e) {
        }
    }


    /**
     * Runtime exception if simulation was aborted but the robot thread
     * has not been terminated yet.
     */
    private void simulationAborted() {
        // During termination the RemoteException is expected, so the method returns and the caller
        // continues to its own leaveMethod and returns its default result (null, 0, 0f or false).
        if (!mTerminating) {
            // The throw below skips the caller's leaveMethod, so the count is decremented here
            // instead; otherwise shutdownConnection would wait for a call that already ended.
            leaveMethod();
            throw new java.lang.IllegalStateException("XSimulationProxy: Remote exception in robot process. Simulation aborted?");
        }
    }


    /**
     * This method has to be called at the beginning of every method of this class.
     */
    private void enterMethod() {
        // Fast path for callers arriving after shutdown started: they park without touching the
        // count, so they never delay shutdownConnection.
        if (mTerminating) {
            synchronized (mThreadGetter) {
                try {
                    // An interrupt ends this wait; the thread then increments, sees mTerminating
                    // still true at the second check and leaves through the exception below.
                    mThreadGetter.wait();    // do not use up resources
                } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();        // restore the interrupted status
                }
            }
        }

        // Registers this call before the second check, so shutdownConnection, which sets the flag
        // before reading the count, either sees this increment and waits, or this thread sees the
        // flag.
        mUserCount.incrementAndGet();

        // increment first and test then. Prevents concurrence by transposing the increment and test commands.
        if (mTerminating) {
            // Example of the race handled here: shutdown sets the flag after the first check
            // passed, then this thread increments from 0 to 1; undoing the increment back to 0
            // must wake shutdownConnection if it is already waiting.
            synchronized (mUsageMonitor) {
                // Decrement and test happen under the monitor so the notify cannot slip in between
                // shutdownConnection's count test and its wait.
                if (0 == mUserCount.decrementAndGet()) {
                    mUsageMonitor.notifyAll();
                }
            }

            // After withdrawing from the count, the thread parks like the fast-path callers; if
            // its interrupted status was already set, wait() throws at once and the status is
            // restored.
            synchronized (mThreadGetter) {
                try {
                    mThreadGetter.wait();    // do not use up resources
                } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();        // restore the interrupted status
                }
            }
            // Reached only when the thread is released from the park, so the forwarding method
            // aborts without calling the server.
            throw new IllegalStateException("XSimulationProxy: Simulation terminated.");
        }
    }


    /**
     * This method has to be called at the end of every method of this class.
     */
    private void leaveMethod() {
        // Decremented before the flag test, mirroring enterMethod, so a shutdown that starts now
        // sees the lower count or this thread sees the flag.
        mUserCount.decrementAndGet();

        // Notification is only needed while terminating, since only shutdownConnection waits on
        // mUsageMonitor.
        if (mTerminating) {
            synchronized (mUsageMonitor) {
                // Only the last caller to leave wakes shutdownConnection; with two calls in
                // flight, the first leaver sees 1 and does nothing, the second sees 0 and
                // notifies.
                if (0 == mUserCount.get()) {
                    mUsageMonitor.notifyAll();
                }
            }
        }
    }


    // ******************** Interface implementation ********************//
    // simulation


    @Override
    public String simulationGetUUID() {
        // Every forwarding method follows the same order: enterMethod, remote call,
        // RemoteException routed to simulationAborted, leaveMethod, then return; enterMethod may
        // throw before anything is sent.
        enterMethod();
        String res = null;
        try {
            // Same call on the server; the constructor already compared its result with
            // Env.SIM_UUID.
            res = mSimulationServer.simulationGetUUID();
        } catch (RemoteException ex) {
            // Either throws (normal operation) or returns so that null is handed back during
            // shutdown.
            simulationAborted();
        }
        // Reached after success or after a RemoteException swallowed during termination; a
        // non-remote exception thrown by the server call would skip this decrement.
        leaveMethod();
        return res;
    }


    @Override
    public boolean sessionSuspendRobotThreadIsEnabled(int sessionId) {
        enterMethod();
        // Default returned when the remote call fails during termination.
        boolean res = false;
        try {
            res = mSimulationServer.sessionSuspendRobotThreadIsEnabled(sessionId);
        } catch (RemoteException ex) {
            simulationAborted();
        }
        leaveMethod();
        return res;
    }


    @Override
    public long[] sessionGetData(int sessionId) {
        enterMethod();
        // Null is returned if the call fails while terminating, so callers reading this data must
        // tolerate null during shutdown.
        long[] res = null;
        try {
            res = mSimulationServer.sessionGetData(sessionId);
        } catch (RemoteException ex) {
            simulationAborted();
        }
        leaveMethod();
        return res;
    }


    @Override
    public void sessionResetPreferences(int sessionId) {
        enterMethod();
        try {
            // No result to return; a failure during termination is simply dropped.
            mSimulationServer.sessionResetPreferences(sessionId);
        } catch (RemoteException ex) {
            simulationAborted();
        }
        leaveMethod();
    }


    @Override
    public void sessionImportPreferences(int sessionId, String fileName) {
        enterMethod();
        try {
            // The file name is sent as-is to the server, which resolves it.
            mSimulationServer.sessionImportPreferences(sessionId, fileName);
        } catch (RemoteException ex) {
            simulationAborted();
        }
        leaveMethod();
    }


    @Override
    public void sessionImportPreferencesByClass(int sessionId, String className) {
        enterMethod();
        try {
            // The class name is passed through unchanged; the server decides how it is resolved.
            mSimulationServer.sessionImportPreferencesByClass(sessionId, className);
        } catch (RemoteException ex) {
            simulationAborted();
        }
        leaveMethod();
    }


    @Override
    public void sessionInit(int sessionId) {
        enterMethod();
        try {
            mSimulationServer.sessionInit(sessionId);
        } catch (RemoteException ex) {
            simulationAborted();
        }
        leaveMethod();
    }


    @Override
    public void sessionStart(int sessionId) {
        enterMethod();
        try {
            // Remote failure here outside termination surfaces to the caller as
            // IllegalStateException rather than RemoteException, since ISimulation methods declare
            // none.
            mSimulationServer.sessionStart(sessionId);
        } catch (RemoteException ex) {
            simulationAborted();
        }
        leaveMethod();
    }


    @Override
    public void sessionStop(int sessionId) {
        enterMethod();
        try {
            mSimulationServer.sessionStop(sessionId);
        } catch (RemoteException ex) {
            simulationAborted();
        }
        leaveMethod();
    }


    @Override
    public void sessionComplete(int sessionId) {
        enterMethod();
        try {
            mSimulationServer.sessionComplete(sessionId);
        } catch (RemoteException ex) {
            simulationAborted();
        }
        leaveMethod();
    }


    @Override
    public void sessionTerminate(int sessionId) {
        enterMethod();
        try {
            mSimulationServer.sessionTerminate(sessionId);
        } catch (RemoteException ex) {
            simulationAborted();
        }
        leaveMethod();
    }


    /**
     * Unlike the other forwarders this one is synchronized on the proxy instance, so concurrent
     * calls to it run one at a time; that lock is separate from mUsageMonitor and mThreadGetter.
     */
    @Override
    public synchronized void sessionRobotExecutionEnded(int sessionId) {
        enterMethod();
        try {
            mSimulationServer.sessionRobotExecutionEnded(sessionId);
        } catch (RemoteException ex) {
            simulationAborted();
        }
        leaveMethod();
    }


    @Override
    public void sessionPressButton(int sessionId, int buttonTypeIndex, int durationMillis) {
        enterMethod();
        try {
            // Button index and duration are forwarded unchanged; any validation happens on the
            // server.
            mSimulationServer.sessionPressButton(sessionId, buttonTypeIndex, durationMillis);
        } catch (RemoteException ex) {
            simulationAborted();
        }
        leaveMethod();
    }


    @Override
    public void sessionClap(int level) {
        enterMethod();
        try {
            // Takes only a level and no session id, so it is not tied to one session on this side.
            mSimulationServer.sessionClap(level);
        } catch (RemoteException ex) {
            simulationAborted();
        }
        leaveMethod();
    }


    @Override
    public void sessionSetNoiseLevel(int sessionId) {
        enterMethod();
        try {
            mSimulationServer.sessionSetNoiseLevel(sessionId);
        } catch (RemoteException ex) {
            simulationAborted();
        }
        leaveMethod();
    }


    // *** sensor ***

    @Override
    public XSensorInfo sensorRegisterSensor(int sessionId, int port, int sensorType) {
        enterMethod();
        // Null if the registration call fails during termination.
        XSensorInfo res = null;
        try {
            res = mSimulationServer.sensorRegisterSensor(sessionId, port, sensorType);
        } catch (RemoteException ex) {
            simulationAborted();
        }
        leaveMethod();
        return res;
    }


    @Override
    public XSensorInfo sensorRegisterButton(int sessionId, int port) {
        enterMethod();
        // Same null-on-shutdown contract as sensorRegisterSensor.
        XSensorInfo res = null;
        try {
            res = mSimulationServer.sensorRegisterButton(sessionId, port);
        } catch (RemoteException ex) {
            simulationAborted();
        }
        leaveMethod();
        return res;
    }


    @Override
    public void sensorSwitchLightOn(int sessionId, int port) {
        enterMethod();
        try {
            mSimulationServer.sensorSwitchLightOn(sessionId, port);
        } catch (RemoteException ex) {
            simulationAborted();
        }
        leaveMethod();
    }


    @Override
    public void sensorSwitchLightOff(int sessionId, int port) {
        enterMethod();
        try {
            mSimulationServer.sensorSwitchLightOff(sessionId, port);
        } catch (RemoteException ex) {
            simulationAborted();
        }
        leaveMethod();
    }


    @Override
    public float[] sensorGetValues(int sessionId) {
        enterMethod();
        // Null during shutdown failures; otherwise the array comes from the server.
        float[] res = null;
        try {
            res = mSimulationServer.sensorGetValues(sessionId);
        } catch (RemoteException ex) {
            simulationAborted();
        }
        leaveMethod();
        return res;
    }


    // *** display ***

    @Override
    public void displayRefresh(int sessionId) {
        enterMethod();
        try {
            mSimulationServer.displayRefresh(sessionId);
        } catch (RemoteException ex) {
            simulationAborted();
        }
        leaveMethod();
    }


    @Override
    public void displayClear(int sessionId) {
        enterMethod();
        try {
            mSimulationServer.displayClear(sessionId);
        } catch (RemoteException ex) {
            simulationAborted();
        }
        leaveMethod();
    }


    @Override
    public void displayClear(int sessionId, int textLine) {
        enterMethod();
        try {
            mSimulationServer.displayClear(sessionId, textLine);
        } catch (RemoteException ex) {
            simulationAborted();
        }
        leaveMethod();
    }


    @Override
    public void displayClear(int sessionId, int x1, int y1, int x2) {
        enterMethod();
        try {
            // Four coordinates are forwarded in the server's own parameter order.
            mSimulationServer.displayClear(sessionId, x1, y1, x2);
        } catch (RemoteException ex) {
            simulationAborted();
        }
        leaveMethod();
    }


    @Override
    public void displayDraw(int sessionId, char data, int x, int y) {
        enterMethod();
        try {
            // Overloads differ only by the type of data; Java picks the server overload matching
            // the char, int, float or String argument.
            mSimulationServer.displayDraw(sessionId, data, x, y);
        } catch (RemoteException ex) {
            simulationAborted();
        }
        leaveMethod();
    }


    @Override
    public void displayDraw(int sessionId, int data, int x, int y) {
        enterMethod();
        try {
            mSimulationServer.displayDraw(sessionId, data, x, y);
        } catch (RemoteException ex) {
            simulationAborted();
        }
        leaveMethod();
    }


    @Override
    public void displayDraw(int sessionId, int x1, int y1, int x2, int y2) {
        enterMethod();
        try {
            mSimulationServer.displayDraw(sessionId, x1, y1, x2, y2);
        } catch (RemoteException ex) {
            simulationAborted();
        }
        leaveMethod();
    }


    @Override
    public void displayDraw(int sessionId, float data, int x, int y) {
        enterMethod();
        try {
            mSimulationServer.displayDraw(sessionId, data, x, y);
        } catch (RemoteException ex) {
            simulationAborted();
        }
        leaveMethod();
    }


    @Override
    public void displayDraw(int sessionId, String text, int textLine, int x) {
        enterMethod();
        try {
            mSimulationServer.displayDraw(sessionId, text, textLine, x);
        } catch (RemoteException ex) {
            simulationAborted();
        }
        leaveMethod();
    }


    @Override
    public void displayDraw(int sessionId, String text, int color, int x, boolean refresh) {
        enterMethod();
        try {
            // The refresh flag is passed through; this proxy does no display buffering of its own.
            mSimulationServer.displayDraw(sessionId, text, color, x, refresh);
        } catch (RemoteException ex) {
            simulationAborted();
        }
        leaveMethod();
    }


    // *** sound ***

    @Override
    public int soundGetVolume(int sessionId) {
        enterMethod();
        // Zero is returned for a failed call during termination, which is indistinguishable from a
        // real zero volume.
        int res = 0;
        try {
            res = mSimulationServer.soundGetVolume(sessionId);
        } catch (RemoteException ex) {
            simulationAborted();
        }
        leaveMethod();
        return res;
    }


    @Override
    public void soundSetVolume(int sessionId, int volume) {
        enterMethod();
        try {
            mSimulationServer.soundSetVolume(sessionId, volume);
        } catch (RemoteException ex) {
            simulationAborted();
        }
        leaveMethod();
    }


    @Override
    public int soundBeep(int sessionID) {
        enterMethod();
        int res = 0;
        try {
            // The server's integer result is returned as-is.
            res = mSimulationServer.soundBeep(sessionID);
        } catch (RemoteException ex) {
            simulationAborted();
        }
        leaveMethod();
        return res;
    }


    @Override
    public int soundTwoBeeps(int sessionID) {
        enterMethod();
        int res = 0;
        try {
            res = mSimulationServer.soundTwoBeeps(sessionID);
        } catch (RemoteException ex) {
            simulationAborted();
        }
        leaveMethod();
        return res;
    }


    @Override
    public int soundBeepSequence(int sessionId) {
        enterMethod();
        int res = 0;
        try {
            // Like the other beep calls, zero is the fallback result during shutdown.
            res = mSimulationServer.soundBeepSequence(sessionId);
        } catch (RemoteException ex) {
            simulationAborted();
        }
        leaveMethod();
        return res;
    }


    @Override
    public int soundBeepSequenceUp(int sessionId) {
        enterMethod();
        int res = 0;
        try {
            res = mSimulationServer.soundBeepSequenceUp(sessionId);
        } catch (RemoteException ex) {
            simulationAborted();
        }
        leaveMethod();
        return res;
    }


    @Override
    public int soundBuzz(int sessionId) {
        enterMethod();
        int res = 0;
        try {
            res = mSimulationServer.soundBuzz(sessionId);
        } catch (RemoteException ex) {
            simulationAborted();
        }
        leaveMethod();
        return res;
    }


    @Override
    public void soundTone(int sessionId, int freq, int duration) {
        enterMethod();
        try {
            // Frequency and duration are forwarded without range checks.
            mSimulationServer.soundTone(sessionId, freq, duration);
        } catch (RemoteException ex) {
            simulationAborted();
        }
        leaveMethod();
    }


    @Override
    public void soundTone(int sessionId, int freq, int duration, int vol) {
        enterMethod();
        try {
            // Same as the three-argument tone call plus a volume value.
            mSimulationServer.soundTone(sessionId, freq, duration, vol);
        } catch (RemoteException ex) {
            simulationAborted();
        }
        leaveMethod();
    }


    @Override
    public void soundNote(int sessionId, int outPort, int inPort, int duration) {
        enterMethod();
        try {
            // The two port arguments are forwarded in the order received.
            mSimulationServer.soundNote(sessionId, outPort, inPort, duration);
        } catch (RemoteException ex) {
            simulationAborted();
        }
        leaveMethod();
    }


    // *** console ***

    @Override
    public void consoleOpen(int sessionId) {
        enterMethod();
        try {
            // Console calls carry only the session id and text; output formatting is left to the
            // server.
            mSimulationServer.consoleOpen(sessionId);
        } catch (RemoteException ex) {
            simulationAborted();
        }
        leaveMethod();
    }


    @Override
    public void consoleClose(int sessionId) {
        enterMethod();
        try {
            mSimulationServer.consoleClose(sessionId);
        } catch (RemoteException ex) {
            simulationAborted();
        }
        leaveMethod();
    }


    @Override
    public void consolePrint(int sessionId, String data) {
        enterMethod();
        try {
            // The string is sent unchanged, including null if the caller passes null.
            mSimulationServer.consolePrint(sessionId, data);
        } catch (RemoteException ex) {
            simulationAborted();
        }
        leaveMethod();
    }


    @Override
    public void consolePrintln(int sessionId, String data) {
        enterMethod();
        try {
            mSimulationServer.consolePrintln(sessionId, data);
        } catch (RemoteException ex) {
            simulationAborted();
        }
        leaveMethod();
    }


    // *** motor ***

    @Override
    public float motorGetMaxSpeed(int sessionID, int mask) {
        enterMethod();
        // 0f is the fallback when the call fails during termination.
        float res = 0f;
        try {
            res = mSimulationServer.motorGetMaxSpeed(sessionID, mask);
        } catch (RemoteException ex) {
            simulationAborted();
        }
        leaveMethod();
        return res;
    }


    @Override
    public void motorStartControl(int sessionID, int mask) {
        enterMethod();
        try {
            // The mask is forwarded unchanged for the server to interpret.
            mSimulationServer.motorStartControl(sessionID, mask);
        } catch (RemoteException ex) {
            simulationAborted();
        }
        leaveMethod();
    }


    @Override
    public void motorSetToFloatMode(int sessionId, int mask) {
        enterMethod();
        try {
            mSimulationServer.motorSetToFloatMode(sessionId, mask);
        } catch (RemoteException ex) {
            simulationAborted();
        }
        leaveMethod();
    }


    @Override
    public float[] motorGetPIDParameters(int sessionID, int motorPort) {
        enterMethod();
        float[] res = null;
        try {
            // Null if the remote call fails while terminating.
            res = mSimulationServer.motorGetPIDParameters(sessionID, motorPort);
        } catch (RemoteException ex) {
            simulationAborted();
        }
        leaveMethod();
        return res;
    }


    @Override
    public float[] motorGetTachoCounts(int sessionID) {
        enterMethod();
        float[] res = null;
        try {
            // Null on a failed call during shutdown, as with the other array getters.
            res = mSimulationServer.motorGetTachoCounts(sessionID);
        } catch (RemoteException ex) {
            simulationAborted();
        }
        leaveMethod();
        return res;
    }


    @Override
    public void motorSetAllPowerData(int sessionID, float[] powerData) {
        enterMethod();
        try {
            // RMI serializes the array, so later changes to powerData on this side do not affect
            // the values already sent.
            mSimulationServer.motorSetAllPowerData(sessionID, powerData);
        } catch (RemoteException ex) {
            simulationAborted();
        }
        leaveMethod();
    }


    // *** robot ***

    @Override
    public float robotGetDefaultTrackWidth(int robotID) {
        enterMethod();
        // 0f fallback during shutdown, indistinguishable from a real zero width.
        float res = 0f;
        try {
            res = mSimulationServer.robotGetDefaultTrackWidth(robotID);
        } catch (RemoteException ex) {
            simulationAborted();
        }
        leaveMethod();
        return res;
    }


    @Override
    public float robotGetDefaultWheelDiameter(int robotID) {
        enterMethod();
        // Same fallback rule as robotGetDefaultTrackWidth.
        float res = 0f;
        try {
            res = mSimulationServer.robotGetDefaultWheelDiameter(robotID);
        } catch (RemoteException ex) {
            simulationAborted();
        }
        leaveMethod();
        return res;
    }


    @Override
    public void robotSetTrackWidth(int robotID, float newTrackWidth) {
        enterMethod();
        try {
            // Robot calls are keyed by robot id rather than session id.
            mSimulationServer.robotSetTrackWidth(robotID, newTrackWidth);
        } catch (RemoteException ex) {
            simulationAborted();
        }
        leaveMethod();
    }


    @Override
    public void robotSetWheelDiameter(int robotID, float newWheelDiameter) {
        enterMethod();
        try {
            // New diameter is forwarded without validation.
            mSimulationServer.robotSetWheelDiameter(robotID, newWheelDiameter);
        } catch (RemoteException ex) {
            simulationAborted();
        }
        leaveMethod();
    }


    @Override
    public void robotSetMotors(int robotID, int moveMotors, int rotateMotors) {
        enterMethod();
        try {
            // Both motor arguments are forwarded unchanged.
            mSimulationServer.robotSetMotors(robotID, moveMotors, rotateMotors);
        } catch (RemoteException ex) {
            simulationAborted();
        }
        leaveMethod();
    }


}
