package org.jallelin.robot.core;

import java.util.ArrayList;

import org.jallelin.robot.adapter.XAdapter;
import org.jallelin.robot.defs.D;
import org.jallelin.robot.defs.ISensorAdapter;
import org.jallelin.robot.defs.ITimerAdapter;
import org.jallelin.robot.util.TICloneable;
import org.jallelin.robot.util.TPipe;
import org.jallelin.robot.util.TVolatileRefArray;
import org.jallelin.robot.util.XTimedThread;

/*****************************************************************************/
/**
 * This singleton class implements a thread, which sends queued sensor events
 * in order to the corresponding handlers of those events.
 * Events are passed to it through one event pipe per sensor.
 */
/****************************************************************************/
public class CEventDispatcher
{
    // Maximal number of events. If this number has been reached, overflow bit
    // of this event queue will be set.
    private static final int  MAX_QUEUE_SIZE = 10;

    // Delay of update cycle of Event Dispatcher in msec
    private static final int  UPDATE_DELAY = 4; // msec

    // Event Dispatcher thread priority.
    private static final int  DISPATCHER_THREAD_PRIORITY = 6;

    /**
     * Structure of an element of the pipe (queue).
     */
    private static class XEvent implements TICloneable<XEvent>
    {
        //  Prototype of this element class (static constant).
        static final XEvent PROTOTYPE = new XEvent();

        /**
         * Event handler, which handles this event.
         */
        volatile IHandler  mHandler = null;

        /**
         * Properties of this event.
         */
        volatile float mOldValue = 0.0f;
        volatile float mNewValue = 0.0f;
        volatile float mOldRate = 0.0f;
        volatile float mNewRate = 0.0f;

        /**
         * Methods for implementation of the interface TICloneable.
         * Copies all properties of the event, including its handler;
         * getClone() uses this copy method.
         */
        @Override
        public void     copyDataFrom( XEvent source )
        {
            //  Extended copy process.
            mHandler = source.mHandler;
            mOldValue = source.mOldValue;
            mNewValue = source.mNewValue;
            mOldRate = source.mOldRate;
            mNewRate = source.mNewRate;
        }

        @Override
        public XEvent   getClone()
        {
            //  Extended clone process.
            XEvent clone = new XEvent();
            // Only the handler reference is copied, so the clone and the source share the same
            // handler object.
            clone.copyDataFrom( this );
            return clone;
        }

    }

    /**
     * Session control of the dispatcher thread.
     */
    public static synchronized void  initSession()
    {
        // Loading this class calls XAdapter.getFactory(), so XAdapter.initFactory() must have run
        // before any method here is first used.
        sDispatcher.initialize();
    }

    /**
     * startSession() and resumeSession() both resume the thread, and stopSession() and
     * pauseSession() both pause it. Only terminateSession() ends the thread.
     */
    public static synchronized void  startSession()
    {
        sDispatcher.mThread.resume();
    }

    public static synchronized void  pauseSession()
    {
        sDispatcher.mThread.pause();
    }

    public static synchronized void  resumeSession()
    {
        sDispatcher.mThread.resume();
    }

    public static synchronized void  stopSession()
    {
        sDispatcher.mThread.pause();
    }

    public static synchronized void  terminateSession()
    {
        sDispatcher.mThread.terminate();
    }

    /**
     * Returns the instance of this singleton class.
     */
    static CEventDispatcher getDispatcher()
    {
        return sDispatcher;
    }

    /**
     * Runnable of the dispatcher thread.
     * In each cycle after a sensor update notification, it delivers all
     * queued events of each sensor to their handlers and takes over
     * newly assigned handlers.
     */
    private class DispatcherRunnable implements XTimedThread.IRunnable
    {
        //  Methods
        //  ---------------------------------------

        /**
         * Constructor of class
         */
        public DispatcherRunnable()
        {}

        /**
         * Initializing the thread runnable object.
         */
        @Override
        public void		init()	{}

        /**
         * Runs a fixed update cycle of the thread runnable object.
         */
        @Override
        public void		runTimed()
        {
            // Only dispatches events,
            // if sensors have notified an update
            if( mSensorsUpdated )
            {
                // reset the notification
                mSensorsUpdated = false;
                // dispatch the events of each sensor
                for (int n = 0 ; n < D.TOTAL_SENSOR_NUMBER ; ++n)
                {
                    // mSensorsUpdated was cleared before the pipes are drained. A notification
                    // that arrives during this pass therefore triggers another pass in a later
                    // cycle instead of being lost.
                    IHandler currentHandler = mHandler.get (n);
                    IHandler newHandler = mNewHandler.get (n);
                    TPipe<XEvent> pipe = mEventPipe.get (n);
                    // A handler change alone is enough to enter the loop, so a new handler is
                    // taken over even when no event is queued.
                    boolean   changed = (newHandler != currentHandler);

                    // The loop repeats until the pipe is empty and mNewHandler matches the current
                    // handler. A handler or event that arrives during this pass is still handled
                    // in the same cycle.
                    while( pipe.hasNext() || changed)
                    {
                        //  Unprocessed events available
                        while( pipe.hasNext() )
                        {
                            XEvent event = pipe.read();
                            // Each event goes to the handler stored with it by addEvent(), not to
                            // mHandler. Events queued before a handler change still reach the
                            // handler they were queued for.
                            event.mHandler.manageEvent(n, event.mOldValue, event.mNewValue,
                                                       event.mOldRate, event.mNewRate);
                        }

                        if( changed )
                        {
                            // setEventHandler() waits for this write. It happens only after all
                            // events queued so far have been delivered.
                            mHandler.set (n, newHandler );
                            currentHandler = newHandler;
                        }

                        newHandler = mNewHandler.get (n);
                        changed = (newHandler != currentHandler );
                    }
                }
            }
        }

        /**
         * Terminates the thread runnable object. Nothing to do.
         */
        @Override
        public void		terminate()
        {}

        /**
         * Runs an emergency shutdown of the thread runnable object.
         */
        @Override
        public void		shutdown()
        {
            // do nothing
        }

    }

    //  Nested classes
    //  *******************************************
    /**
     * Interface of a handler, which is called for each sensor event
     * delivered by the dispatcher.
     */
    public interface IHandler
    {
        /**
         * Callback method of the handler.
         * @param	n[in]	- Index of the corresponding sensor (port number ).
         * @param	old_v[in]		- Old value.
         * @param	new_v[in]		- New value.
         * @param	old_r[in]		- Old rate.
         * @param	new_r[in]		- New rate.
         */
        public void manageEvent( int n, float old_v, float new_v,
                                 float old_r, float new_r);
    }

    //  Data
    //  ---------------------------------------

    /**
     * Timer adapter used for delays.
     */
    private static final ITimerAdapter sTimer = XAdapter.getFactory ().getTimerAdapter ();

    /**
     * Static reference to the instance of this singleton class.
     */
    private static final CEventDispatcher   sDispatcher = new CEventDispatcher();

    /**
     * Timed thread, which cyclically executes the dispatcher runnable.
     */
    private final XTimedThread	                      mThread;

    /**
     * Event pipes (queues), one per sensor:
     * sensors write, the dispatcher reads.
     */
    private final ArrayList<TPipe<XEvent>>  mEventPipe;

    /**
     * Event handler.
     */
    private final TVolatileRefArray<IHandler>    mHandler;

    /**
     * Event handler (new).
     */
    private final TVolatileRefArray<IHandler>    mNewHandler;

    /**
     * Overflow flag of each event pipe.
     * Once overflow has occurred, it remains set until
     * it is read by getAndResetOverflowFlag().
     */
    private final TVolatileRefArray<Boolean>     mOverflow;

    /**
     * Flag, which signalizes that sensors updated their values.
     * It is set by notifyOnSensorUpdates(). The dispatcher processes
     * the event pipes only if this flag is set. This way unnecessary
     * polling can be avoided, if no sensors are updated.
     */
    private volatile boolean         mSensorsUpdated;

    //  Methods
    //  ---------------------------------------

    /**
     * Constructor of class
     */
    private CEventDispatcher()
    {
        // initialize member objects
        mThread = new XTimedThread("Event Dispatcher Thread", new DispatcherRunnable());
        mEventPipe = new ArrayList<TPipe<XEvent>>(D.TOTAL_SENSOR_NUMBER);
        mHandler = new TVolatileRefArray<IHandler>(D.TOTAL_SENSOR_NUMBER, new IHandler[0]);
        mNewHandler = new TVolatileRefArray<IHandler>(D.TOTAL_SENSOR_NUMBER, new IHandler[0]);
        mOverflow = new TVolatileRefArray<Boolean>(D.TOTAL_SENSOR_NUMBER, new Boolean[0]);

        // 1. initialize the dispatcher object
        initialize();
        // 2. configure and start the dispatcher thread
        mThread.setPriority(DISPATCHER_THREAD_PRIORITY);
        mThread.setDaemon(true);
        mThread.setTimeouts( UPDATE_DELAY, UPDATE_DELAY, UPDATE_DELAY );
        // The thread is paused before it is started, so no cycle runs until startSession() or
        // resumeSession() is called.
        mThread.pause();
        mThread.start();
    }

    /**
     * Initialize the dispatcher
     */
    private void    initialize()
    {
        int n;

        // creation of event pipe queue for each sensor, replacing those of an earlier session
        mEventPipe.clear();
        for( n = 0; n < D.TOTAL_SENSOR_NUMBER; ++n )
        {
            // Every index from 0 to D.TOTAL_SENSOR_NUMBER - 1 gets its own pipe, handler slots and
            // overflow flag. An adapter's port ID is used directly as this index.
            mEventPipe.add(n, new TPipe<XEvent>(XEvent.PROTOTYPE));
            mHandler.set (n, null);
            mNewHandler.set (n, null);
            // From here on every slot holds a Boolean, which getAndResetOverflowFlag() unboxes.
            mOverflow.set (n, false);
            // Notification that no sensors have been updated yet
            mSensorsUpdated = false;
        }
    }

    /**
     * This method assigns a new handler to the sensor of the given adapter
     * and waits until the dispatcher thread has taken it over.
     */
    void	setEventHandler (ISensorAdapter adapter, IHandler handler)
    {
        int portID = adapter.getPortID ();

        mNewHandler.set (portID, handler);

        // Waits, until the dispatcher thread has taken over the new handler
        while (mHandler.get (portID) != handler)
        {
            // This returns only after the dispatcher has run a cycle following
            // notifyOnSensorUpdates(), so the thread must be running and sensors must notify. If
            // the handler already equals the current one, for example null before any handler is
            // set, it returns at once.
            sTimer.msDelay (1);
        }
    }

    /**
     * Returns the overflow flag of the event pipe of the given sensor
     * and resets it.
     */
    boolean getAndResetOverflowFlag (ISensorAdapter adapter)
    {
        int portID = adapter.getPortID ();
        boolean result = mOverflow.get (portID);

        // Reset the overflow flag if it has been set.
        if (result)
        {
            // The flag is reset only when it was set, so a false flag is never written.
            mOverflow.set (portID, false);
        }

        return result;
    }

    /**
     * Adds a new event to the event pipe.
     * The event is only added if the new handler of a corresponding
     * sensor is set. (This happens only if the method setEventHandler()
     * has been called for a corresponding sensor.)
     */
    void	addEvent (IHandler handler, ISensorAdapter adapter, float oldValue, float newValue, float oldRate, float newRate)
    {
        // Events are dropped unless a handler has been requested for this port. They are kept even
        // if the dispatcher has not taken that handler over yet.
        int			portID = adapter.getPortID ();

        //      Returns immediately if there is no handler set.
        if (null == mNewHandler.get (portID))
            return;

        //      Get pipe.
        TPipe<XEvent>   pipe = mEventPipe.get (portID);

        //      If queue overflow: set the overflow bit.
        if (pipe.getSize() >= MAX_QUEUE_SIZE)
        {
            // With 10 events queued, a further event is dropped rather than queued, and only the
            // flag records the loss. Events already queued stay.
            mOverflow.set (portID, true);
            return;
        }

        //      Write access.
        XEvent  event = pipe.getWriteObject ();

        //      Assign parameters.
        event.mHandler = handler;
        event.mOldValue = oldValue;
        event.mNewValue = newValue;
        event.mOldRate = oldRate;
        event.mNewRate = newRate;

        // Commit write access.
        pipe.commitWriteObject ();
    }

    /**
     * Sets a notification flag that sensors have been updated.
     */
    void    notifyOnSensorUpdates()
    {
        // This only sets the flag. Events are delivered later on the dispatcher thread, not in the
        // caller.
        mSensorsUpdated = true;
    }

}
