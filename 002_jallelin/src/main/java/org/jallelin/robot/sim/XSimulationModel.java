package org.jallelin.robot.sim;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.Vector;

import org.jallelin.robot.util.XTimedThread;

/**
 * Class for storing all functional elements of a simulation model.
 * The elements of a simulation model are stored in Vectors or Lists, which are replaced
 * by modified copies on change.
 * In addition this class holds a thread instance which repeatedly calculates the dynamic
 * updates of the model.
 *
 * @see org.jallelin.robot.sim.XSession
 */
public class XSimulationModel {

    /**
     * Interface for objects which register post update process hooks by the
     * simulation model. Registered hooks will be invoked immediately after 
     * updating the dynamics of all model elements.
     */
    public interface IPostUpdateHook {
        /**
         * Called on the dynamics thread once per pass, after every registered element has been
         * updated.
         */
        public void postDynamicsUpdate();
    }

    /** time delay between dynamic updates */
    private static
        final int DYNAMICS_UPDATE_DELAY = 1;

    /** List of all robotics sessions. */
    private static volatile
        Vector<XSession> sRobotSessions = new Vector<XSession>(10);

    /** List of all elements which maintain their dynamics by an update function. */
    private static volatile
        LinkedList<BModelElement> sUpdateElements = new LinkedList<BModelElement>();

    /** List of additional post update hooks. */
    private static volatile
        LinkedList<IPostUpdateHook> sPostUpdateHooks = new LinkedList<IPostUpdateHook>();

    /** Runnable processing the simulation model's dynamics update. */
    private static final
        XDynamicsUpdater sDynamicsUpdater = new XDynamicsUpdater();

    /** Thread for processing the simulation model's dynamics update. */
    private static final
        XTimedThread sDynamicsUpdateThread = new XTimedThread("Dynamics Update Thread", sDynamicsUpdater);

    /** The drawing scene */
    private static final XScene sScene = new XScene();

    /** The soundscape is modeled */
    private static final XSoundscape sSoundscape = new XSoundscape();

    /** Static constructor locally starting this class's thread. */
    static {
        // This block runs after all static fields above are set, so the updater, scene and
        // soundscape exist before the thread starts. Moving it above those fields would start
        // updates against null.
        sDynamicsUpdateThread.enableTimeDilatation(false);
        sDynamicsUpdateThread.setPriority(Thread.MAX_PRIORITY - 1);
        // Daemon, so the update thread never keeps the JVM alive on its own.
        sDynamicsUpdateThread.setDaemon(true);
        sDynamicsUpdateThread.setTimeouts(DYNAMICS_UPDATE_DELAY, DYNAMICS_UPDATE_DELAY, 0);
        sDynamicsUpdateThread.start();
    }

    /**
     * Adds an element of the scene which is not static and performs its state update in
     * the update dynamics routine of the model. If some model element does not perform
     * an update, it does not need to be added to this list.
     *
     * @param pElement model element to add to the update list
     */
    static synchronized void addUpdateElement(final BModelElement pElement) {
        // Copy-on-write: the published list is never changed in place. Writers are synchronized
        // and replace the volatile reference with a modified copy, so runTimed iterates its
        // snapshot without locking, and a change takes effect from the next pass. Adding an
        // element already present (by equals) is a no-op.
        final LinkedList<BModelElement> pList = new LinkedList<BModelElement>(sUpdateElements);
        if (!pList.contains(pElement)) pList.add(pElement);
        sUpdateElements = pList;
    }

    /**
     * Removed an element of the scene which has been added previously and is not static but
     * performs its state update in the update dynamics routine of the model. See
     * {@link #addUpdateElement(BModelElement)} for adding an element.
     *
     * @param pElement model element to remove from the update list
     */
    static synchronized void removeUpdateElement(final BModelElement pElement) {
        final LinkedList<BModelElement> pList = new LinkedList<BModelElement>(sUpdateElements);
        // Removing an element that is not present leaves the list unchanged.
        pList.remove(pElement);
        sUpdateElements = pList;
    }

    /**
     * Adds a post update hook to the simulation model update routine. The hooks will be
     * invoked right after updating dynamics of all elements in the update list.
     *
     * @param pHook the hook to add to the list
     */
    static synchronized void addPostUpdateHook(final IPostUpdateHook pHook) {
        // Same copy-on-write rule as the update list. A hook already present is not added twice.
        final LinkedList<IPostUpdateHook> pList = new LinkedList<IPostUpdateHook>(sPostUpdateHooks);
        if (!pList.contains(pHook)) pList.add(pHook);
        sPostUpdateHooks = pList;
    }

    /**
     * Removes a previously registered post update hook.
     *
     * @param pHook the hook to remove from the list
     */
    static synchronized void removePostUpdateHook(final IPostUpdateHook pHook) {
        final LinkedList<IPostUpdateHook> pList = new LinkedList<IPostUpdateHook>(sPostUpdateHooks);
        pList.remove(pHook);
        sPostUpdateHooks = pList;
    }

    /**
     * Creates a new robotics session object, and provides it to the caller.
     * The session gets the first free slot index as its ID.
     *
     * @param pName short name to display for the new session
     * @param pDescription some words to describe the new simulation session 
     * @return new robotics session as a simulation model session
     */
    static synchronized XSession getNewRobotSession(final String pRobotClassName, final String pRobotRootPath) {
        // Sessions are never shifted: the first null slot is reused, otherwise the vector grows.
        // With slots [A, null, C] the new session gets ID 1; with [A, B] it gets ID 2.
        final Vector<XSession> sessions = new Vector<XSession>(sRobotSessions);
        int id = 0;
        while (id < sessions.size() && null != sessions.elementAt(id)) ++id;
        final XSession session = new XSession(id, pRobotClassName, pRobotRootPath);
        if (id < sessions.size()) {
            sessions.setElementAt(session, id);
        } else {
            sessions.addElement(session);
        }

        // register the soundscape's session handler with the new session
        session.addSessionHandler(sSoundscape.getSessionHandler());

        // Published only after the soundscape handler is registered, so readers never see the new
        // session without it.
        sRobotSessions = sessions;

        return session;
    }

    /**
     * Returns an array of all current robotics sessions.
     *
     * @return all sessions
     */
    static XSession[] getRobotSessions() {
        // Reads the volatile field once so both loops count and copy the same snapshot. Slots [A,
        // null, C] give {A, C}.
        final Vector<XSession> sessions = sRobotSessions;
        int slen = 0;
        for (int i = 0; i < sessions.size(); ++i) if (null != sessions.elementAt(i)) ++slen;
        final XSession[] a = new XSession[slen];
        int index = 0;
        for (int i = 0; i < sessions.size(); ++i) {
            final XSession k = sessions.elementAt(i);
            if (null != k) a[index++] = k;
        }
        return a;
    }

    /**
     * Returns the session specified by <code>index</code>. The method does not check
     * the validity of index input!
     *
     * @param index index of the session to return
     * @return the requested session
     */
    static XSession getRobotSession(final int index) {
        // Returns null for a freed slot and throws ArrayIndexOutOfBoundsException for an index at
        // or beyond the vector size.
        return sRobotSessions.elementAt(index);
    }

    /**
     * Removes a previously added robotics session.
     *
     * @param pSession session to remove
     */
    static synchronized void removeRobotSession(final XSession pSession) {
        // The soundscape handler is detached before the slot is freed. The vector never shrinks.
        pSession.removeSessionHandler(sSoundscape.getSessionHandler().getKey());
        final Vector<XSession> sessions = new Vector<XSession>(sRobotSessions);
        // free the slot so the remaining sessions keep their index
        sessions.setElementAt(null, pSession.getID());
        sRobotSessions = sessions;
    }

    /**
     * Returns the dynamics updater of the model.
     *
     * @return dynamics updater of the model
     */
    public static XDynamicsUpdater getDynamicsUpdater() {
        return sDynamicsUpdater;
    }

    /**
     * Returns the number of invocations the update thread of the model has already 
     * processed.
     *
     * @return current number of thread loops
     */
    public static long getDynamicsUpdateCount() {
        return sDynamicsUpdateThread.getMonitor().getCalls();
    }

    /**
     * Causes the update thread to be stopped.
     */
    static void stopDynamicsUpdateThread() {
        sDynamicsUpdateThread.terminate();
    }

    /**
     * Returns the robotics scene maintained by the model.
     *
     * @return the observing scene 
     */
    public static XScene getScene() {
        return sScene;
    }

    /**
     * Returns the soundscape of the model.
     *
     * @return the soundscape 
     */
    public static XSoundscape getSoundscape() {
        return sSoundscape;
    }

    /** Private default constructor. */
    private XSimulationModel() { }

    /** Internal class for updating the physical model of the simulation. */
    static class XDynamicsUpdater implements XTimedThread.IRunnable {

        /**
         * Private default constructor.
         */
        private XDynamicsUpdater() { }

        /**
         * Does nothing. If called by the controlling thread, nothing will happen.
         */
        public void init() { }

        /**
         * Updates the dynamics of all registered elements, then calls the post update hooks.
         */
        public void runTimed() {

            // update the dynamics of all elements in the update list
            {
                // Elements are updated in registration order. An exception from updateDynamics
                // skips the rest of this pass, including the hooks.
                final Iterator<BModelElement> i = sUpdateElements.iterator();
                while (i.hasNext()) {
                    final BModelElement p = i.next();
                    p.updateDynamics();
                }
            }

            // call the post update hooks in the list
            {
                final Iterator<IPostUpdateHook> i = sPostUpdateHooks.iterator();
                while (i.hasNext()) {
                    final IPostUpdateHook p = i.next();
                    p.postDynamicsUpdate();
                }
            }
        }

        /**
         * Does nothing.
         */
        public void terminate() { }

        /**
         * Does nothing.
         */
        public void shutdown() { }
    }
}
