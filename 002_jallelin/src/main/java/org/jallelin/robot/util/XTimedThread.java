/*
 * Runs an IRunnable on its own thread at a fixed period: run calls init, waits any initial delay,
 * then loops over callRunTimed, which waits for dependencies, calls runTimed unless paused and
 * sets the next target time, while waitUntilTargetTime sleeps until then unless trigger wakes it.
 * A keyed instance owns a Monitor that counts its runTimed calls and sits in a static registry, so
 * other instances can depend on it and run only after it has made enough calls. Dependencies on
 * keys not yet registered stay pending until that key registers. Terminate, or the shutdown hook
 * installed by start, ends the loop, and run's finally block tears down.
 */
package org.jallelin.robot.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;

public class XTimedThread
{
	private static final long MILLION 			= 1000000L;
	/**
	 * Base for nanoTime, so scheduled times count from class load; only differences between them
	 * are used.
	 */
	private static final long sStartNanos 			= System.nanoTime();

//---------------------------------------------------------------------------------------------
//	Thread time keeper service.
//---------------------------------------------------------------------------------------------	
	
	private static final ArrayList<BMonitor> 	sRegisteredThreadMonitors = new ArrayList<BMonitor>();
	/**
	 * Dependencies whose key had no registered monitor when created; guarded by the
	 * sRegisteredThreadMonitors lock and emptied as matching monitors register.
	 */
	private static final ArrayList<Dependency>	sPendingDependencies 			  = new ArrayList<XTimedThread.Dependency>();
	
//---------------------------------------------------------------------------------------------
//	public thread-monitor class
//---------------------------------------------------------------------------------------------	
	
	public static abstract class BMonitor
	{
		private final String mKey;
	
		protected BMonitor(final String pKey)
		{
			mKey = pKey;
			// Registration runs in the constructor, so a duplicate key throws
			// IllegalArgumentException before the subclass constructor body runs.
			registerThreadMonitor(this);
		}
		
		public final String getKey()
		{
			return mKey;
		}
		
		public abstract long getCalls();
		
		protected final void unregister()
		{
			unregisterThreadMonitor(this);
		}
		
		/**
		 * Monitors are equal when their keys match; addDependency(BMonitor) relies on this to find
		 * an existing entry.
		 */
		public boolean equals(final Object o)
		{
			if(this == o)
				return true;
			
			if(null == o || !(o instanceof BMonitor))
				return false;
			
			return mKey.equals(((BMonitor)o).mKey);
		}
		protected void finalize()
		{
			unregisterThreadMonitor(this);
		}
	}
	
	private static class Monitor extends BMonitor
	{	
		/**
		 * Incremented only by the owning thread in callRunTimed after each completed runTimed;
		 * other threads read it through getCalls.
		 */
		private volatile long mCalls = 0;
		
		Monitor(final String pKey)
		{
			super(pKey);
		}
		
		public long getCalls()
		{
			return mCalls;
		}
	}
	
	private static class Dependency
	{
		private final String mKey;
		private volatile BMonitor mMonitor;
		private volatile int mMinCalls;
		/**
		 * Call count of the depended-on monitor that must be reached before the next run; starts
		 * at mMinCalls and is advanced after each satisfied wait.
		 */
		private long mTargetCalls;
		
		private Dependency(final String pKey, final int pMinCalls)
		{
			mKey 		= pKey;
			mMonitor 	= null;
			// Values below 1 become 1, e.g. 0 or -4 give 1, so each run waits for at least one new
			// call of the other thread.
			mMinCalls 	= pMinCalls < 1 ? 1 : pMinCalls;
			mTargetCalls = mMinCalls;			
		}
		
		private Dependency(final BMonitor pMonitor, final int pMinCalls)
		{
			mKey 		= pMonitor.mKey;
			mMonitor 	= pMonitor;
			mMinCalls 	= pMinCalls < 1 ? 1 : pMinCalls;
			mTargetCalls = mMinCalls;	
		}
	}
	
	private static void registerThreadMonitor(final BMonitor pMonitor)
	{
		synchronized(sRegisteredThreadMonitors)
		{
			// throw exception if key is not unique.
			final String key = pMonitor.mKey;
			// Keys must be unique across all registered monitors; on a clash the method throws and
			// nothing is added.
			for(BMonitor m : sRegisteredThreadMonitors)
			{
				if(key.equals(m.mKey))
					throw new IllegalArgumentException("Keys of XTimedThread instances must be unique or null. Key: " + key);
			}
			
			sRegisteredThreadMonitors.add(pMonitor);
			
			// resolve pending dependencies...
			for(Iterator<Dependency> it = sPendingDependencies.iterator(); it.hasNext(); )
			{
				Dependency d = it.next();
				// Every pending dependency with this key gets the monitor and leaves the pending
				// list, so several threads may wait on the same key.
				if(key.equals(d.mKey))
				{
					d.mMonitor = pMonitor;
					it.remove();
				}
				
			}
		}
	}
	
	private static void unregisterThreadMonitor(final BMonitor pMonitor)
	{
		synchronized(sRegisteredThreadMonitors)
		{
			for(Iterator<BMonitor> it = sRegisteredThreadMonitors.iterator(); it.hasNext(); )
			{
				BMonitor m = it.next();
				// Matches by identity, not equals, so only this exact monitor is removed.
				if(m == pMonitor)
				{
					it.remove();
					return;
				}
			}
		}
	}
	
	/**
	 * Returns a dependency bound to the registered monitor with this key, or an unbound one added
	 * to the pending list; search and add share the registry lock, so a registration cannot slip
	 * in between.
	 */
	private static Dependency getDependency(final String pKey, final int pMinCalls)
	{
		// search for monitor
		synchronized(sRegisteredThreadMonitors)
		{
			for(BMonitor m : sRegisteredThreadMonitors)
			{
				if(pKey.equals(m.mKey))
				{
					return new Dependency(m, pMinCalls);
				}
			}
			
			Dependency d = new Dependency(pKey, pMinCalls);
			sPendingDependencies.add(d);
			return d;
		}
	}
	
	/** time critical */
	private static long nanoTime()
	{
		return System.nanoTime() - sStartNanos;
	}
	
//---------------------------------------------------------------------------------------------
//	Runnable interface
//---------------------------------------------------------------------------------------------
	
	public interface IRunnable
	{
		/**
		 * Called once on the timed thread before the schedule starts.
		 */
		public void init();
		/**
		 * Called each cycle on the timed thread while mRunMonitor is held, unless paused.
		 */
		public void runTimed();
		/**
		 * Called from terminate on the calling thread, before the timed thread is interrupted.
		 */
		public void terminate();
		/**
		 * Called on the timed thread from run's finally block, also when init or runTimed threw.
		 */
		public void shutdown();
	}
	
//---------------------------------------------------------------------------------------------
//	internal members
//---------------------------------------------------------------------------------------------	
	private final Thread			mThread 					= new Thread(new Run());
	/**
	 * Lock for timed waits, trigger notification and dependency polling; wait releases it, so
	 * trigger and setTimeouts can enter meanwhile.
	 */
	private final Object			mSynchObject 			= new Object();
	private final Object			mStateMonitor				= new Object();
	/**
	 * Held while runTimed runs, so pause returns only after a running call finishes.
	 */
	private final Object			mRunMonitor 				= new Object();
	private final ShutdownHook 	mShutdownHook 			= new ShutdownHook();
	/**
	 * Set to null when the thread ends, after which the addDependency methods and
	 * clearDependencies return without effect.
	 */
	private LinkedList<Dependency>	mDependencies			= new LinkedList<XTimedThread.Dependency>();
	private volatile Monitor		mMonitor						= null;
	private volatile IRunnable		mRunnable 				= null;
	private volatile boolean 		mTimeDilatationEnabled 		= false;
	private volatile boolean 		mStarted 					= false;
	private volatile boolean		mPausing					= false;
	private volatile boolean 		mTerminate 					= false;
	private volatile boolean		mTrigger							= false;//triggering event
	/**
	 * Absolute time in nanoTime units at which the next cycle is due.
	 */
	private volatile long 			mTargetTime  				= 0;
	private volatile int 			mPeriodMillis 			= 10;	// 10 millis
	private volatile int 			mMinDelayMillis 			= 5;	// 5 millis
	private volatile int 			mInitialDelayMillis 		= 0;	// 0 millis
	/**
	 * Nanosecond copies of the millisecond settings, computed by initTimeouts.
	 */
	private volatile long 			mPeriodL;
	private volatile long 			mMinDelayL;
	private volatile long 			mInitialDelayL;
	private volatile float 			mPeriodF;
	private volatile float 			mMinDelayF;
	private volatile float 			mInitialDelayF;
	private volatile static float 	sTimeDilatation 			= 1f;
	
	//---------------------------------------------------------------------------------------------
	//	shutdown hook
	//---------------------------------------------------------------------------------------------
	private class ShutdownHook extends Thread
	{
		public void run()
		{
			terminate();
		}
	}
	private class Run implements Runnable
	{
		public void run()
		{
			XTimedThread.this.run();
		}
	}
	
	//---------------------------------------------------------------------------------------------
	//	class main methods
	//---------------------------------------------------------------------------------------------
	public XTimedThread(final IRunnable pRunnable)
	{
		if(null == pRunnable)
			throw new IllegalArgumentException("XTimedThread: Runnable is null");
		
		mRunnable 		= pRunnable;
		initTimeouts();
	}
	
	public XTimedThread(String pKey, final IRunnable pRunnable)
	{
		if(null == pKey)
			throw new IllegalArgumentException("XTimedThread: Key is null");
		
		if(null == pRunnable)
			throw new IllegalArgumentException("XTimedThread: Runnable is null");
		
		mRunnable = pRunnable;
		mThread.setName(pKey);
		// Only keyed threads get a Monitor; its constructor throws if another registered monitor
		// has the same key.
		mMonitor = new Monitor(pKey);
		
		initTimeouts();		
	}
	
	//---------------------------------------------------------------------------------------------
	//	public methods
	//---------------------------------------------------------------------------------------------
	private void initTimeouts()
	{
		// Converts milliseconds to nanoseconds, e.g. the default 10 ms period becomes 10,000,000
		// ns.
		mPeriodL 		= MILLION * mPeriodMillis;
		mMinDelayL 		= MILLION * mMinDelayMillis;
		mInitialDelayL 	= MILLION * mInitialDelayMillis;
		mPeriodF 		= (float)mPeriodL;
		mMinDelayF 		= (float)mMinDelayL;
		mInitialDelayF 	= (float)mInitialDelayL;
	}
	
	public String getKey()
	{
		return mMonitor == null ? null : ((BMonitor)mMonitor).mKey;
	}
	
	public String getName()
	{
		return mThread.getName();
	}
	
	public void setName(String pName)
	{
		mThread.setName(pName);
	}
	
	public int getPriority()
	{
		return mThread.getPriority();
	}
	
	public void setPriority(int pPriority)
	{
		mThread.setPriority(pPriority);
	}
	
	public void setDaemon(boolean pOn)
	{
		mThread.setDaemon(pOn);
	}
	
	public boolean timeDilatationEnabled()
	{
		return mTimeDilatationEnabled;
	}
	
	public void enableTimeDilatation(boolean enabled)
	{
		// currently has no effect
	}
	
	
	public void start() 
	{
		// Double-checked, so a second call, also after terminate, does nothing; the hook is added
		// before the thread starts, so JVM shutdown also reaches terminate.
		if(!mStarted)
		{
			synchronized(mStateMonitor)
			{
				if(!mStarted)
				{
					Runtime.getRuntime().addShutdownHook(mShutdownHook);
					mThread.start();
					mStarted = true;
				}
			}
		}
	}
	
	public void pause()
	{
		synchronized(mStateMonitor)
		{
			synchronized(mRunMonitor)
			{
				// Entering mRunMonitor makes pause wait for a runTimed in progress; later cycles
				// still do their timing and dependency waits but skip runTimed.
				mPausing = true;
			}
		}
	}
	
	public void resume()
	{
		synchronized(mStateMonitor)
		{
			mPausing = false;
		}
	}
	
	public void terminate() 
	{
		// Does nothing before start or once terminated; the runnable is told first, then the flag
		// is set, the thread is interrupted to break any wait, and join blocks until run's finally
		// block has finished.
		if(mStarted && !mTerminate)
		{
			synchronized(mStateMonitor)
			{
				if(!mTerminate)
				{
					mRunnable.terminate();
					mTerminate = true;
					if(mThread.isAlive())
					{
						mThread.interrupt();
						try
						{
							mThread.join();
						}
						catch(InterruptedException ex)
						{
							// An interrupted caller stops waiting for the join and keeps its
							// interrupt status.
							Thread.currentThread().interrupt();
						}
					}
				}
			}
		}
	}
	
	public void trigger()
	{
		synchronized(mSynchObject)
		{
			// The flag is set under the lock the loop checks it with, so a trigger arriving before
			// the loop reaches its wait skips that wait instead of being lost.
			mTrigger = true;
			mSynchObject.notify();
		}
	}
	
	public int getPeriod()
	{
		return mPeriodMillis;
	}
	
	public int getMinDelay()
	{
		return mMinDelayMillis;
	}
	
	public int getInitialDelay()
	{
		return mInitialDelayMillis;
	}
	
	public void setTimeouts(final int pPeriodMillis, final int pMinDelayMillis, final int pInitialDelayMillis)
	{
		synchronized(mSynchObject)
		{
			// Clamps period to at least 1 ms and both delays to at least 0, e.g. setTimeouts(0,
			// -3, -1) gives 1, 0, 0; new values apply from the next scheduling step.
			mPeriodMillis 		= pPeriodMillis > 0 			? pPeriodMillis : 1;
			mMinDelayMillis 	= pMinDelayMillis < 0 			? 0 : pMinDelayMillis;
			mInitialDelayMillis = pInitialDelayMillis < 0 	? 0 : pInitialDelayMillis;
			initTimeouts();
		}
	}
	
	public BMonitor getMonitor()
	{
		return mMonitor;
	}
	
	public void addDependency(final String pKey, final int pMinCalls)
	{		
		if(null == mDependencies)
			return;
		
		synchronized(mDependencies)
		{
			if(null == mDependencies)
				return;
			
			for(Dependency d : mDependencies)
			{
				// An existing entry only gets the new minimum; its current target count stays, so
				// the new minimum takes effect after the next satisfied wait.
				if(d.mKey.equals(pKey))
				{
					d.mMinCalls = pMinCalls < 1 ? 1 : pMinCalls;
					return;
				}
			}
			
			// Binds to a registered monitor with this key, or stays pending and is skipped by
			// callRunTimed until one registers.
			mDependencies.add(getDependency(pKey, pMinCalls));
		}
	}
	
	public void addDependency(final XTimedThread pThread, final int pMinCalls)
	{
		// Only threads built with a key own a monitor; others are rejected.
		final BMonitor m = pThread.getMonitor();
		if(null == m)
		{
			throw new IllegalArgumentException("XTimedThread.addDependency: Invalid thread parameter. Thread needs to own a thread monitor. Specify a key on thread construction.");
		}
		addDependency(m, pMinCalls);
	}
	
	public void addDependency(final BMonitor pMonitor, final int pMinCalls)
	{	
		if(null == mDependencies)
			return;
		
		synchronized(mDependencies)
		{
			if(null == mDependencies)
				return;
			
			for(Dependency d : mDependencies)
			{
				// Matched by key through BMonitor.equals; entries still pending have no monitor
				// and never match.
				if(pMonitor.equals(d.mMonitor))
				{
					d.mMinCalls = pMinCalls < 1 ? 1 : pMinCalls;
					return;
				}
			}
			
			mDependencies.add(new Dependency(pMonitor, pMinCalls));
		}
	}
	
	public void clearDependencies()
	{
		if(null == mDependencies)
			return;
		
		synchronized(mDependencies)
		{
			if(null != mDependencies)
			{
				mDependencies.clear();
			}
		}
	}
	//---------------------------------------------------------------------------------------------
	//	private methods
	//---------------------------------------------------------------------------------------------
	private void run()
	{
		try
		{
			mRunnable.init();
			
			// The schedule starts after init, so a slow init does not shorten the initial delay.
			mTargetTime = nanoTime();
			
			if(mInitialDelayL > 0)
			{
				mTargetTime += mInitialDelayL;
				waitUntilTargetTime();
			}
			
			// The first run follows the initial delay directly, without waiting a period.
			callRunTimed();
			
			// Stops once terminate has set mTerminate or the thread is interrupted; an interrupt
			// during a wait leaves through InterruptedException instead.
			while(!mTerminate && !mThread.isInterrupted())
			{
				/* wait until target time is reached */
				synchronized(mSynchObject)
				{
					// A pending trigger skips the wait; a wait woken by trigger or spuriously also
					// goes straight to callRunTimed.
					if(!mTrigger)
					{
						waitUntilTargetTime();
					}
				}
				callRunTimed();
			}
		}
		catch(InterruptedException ex)
		{
			
		}
		finally
		{
			// Reached when the loop stops, a wait is interrupted or an exception leaves the loop.
			mRunnable.shutdown();
			synchronized(mDependencies)
			{
				mDependencies.clear();
				mDependencies = null;
			}
			// Unregistering frees the key for a new monitor; dependencies in other threads that
			// already hold this monitor keep it.
			if(null != mMonitor)
				mMonitor.unregister();
			try
			{
				Runtime.getRuntime().removeShutdownHook(mShutdownHook);
			}
			catch(IllegalStateException ex)
			{
				// The JVM is already shutting down; the hook is running or has run.
			}
		}
	}	
	
	private void waitUntilTargetTime() throws InterruptedException
	{
		/* wait until target time is reached */	
		final long cmp = nanoTime();
		// When the target has already passed, returns at once without waiting.
		if(mTargetTime > cmp)
		{
			// Splits the delay for Object.wait, e.g. 2,500,000 ns gives 2 ms and 500,000 ns; nanos
			// stays within 0 to 999,999 as wait requires.
			long delay 			= mTargetTime - cmp;
			int nanos 			= (int)(delay % MILLION);
			long millis			= (delay - nanos) / MILLION;		
			synchronized(mSynchObject)
			{
				mSynchObject.wait(millis, nanos);
			}
		}
	}
	
	private void callRunTimed() throws InterruptedException
	{
	
		final Dependency[] deps;
		synchronized(mDependencies)
		{
			// Copies under the lock, so other threads can add or clear dependencies while this one
			// waits.
			deps = mDependencies.toArray(new Dependency[mDependencies.size()]);
		}
		for(Dependency d : deps)
		{
			// pending dependencies have no monitor yet; otherwise wait for enough calls of the other thread
			if(null != d.mMonitor)
			{
				// Polls every millisecond because the other thread does not notify this one; with
				// mMinCalls 2 the first cycle waits for 2 calls, then the target becomes calls
				// plus 2, so this thread runs about once per two of its calls.
				while(d.mTargetCalls > d.mMonitor.getCalls())
				{
					synchronized(mSynchObject)
					{
						mSynchObject.wait(1L);
					}
				}
				d.mTargetCalls = d.mMonitor.getCalls() + d.mMinCalls;
			}
		}
		
		// Cleared before runTimed, so a trigger arriving during the call causes another cycle
		// without waiting.
		mTrigger = false;
		synchronized(mRunMonitor)
		{
			// A paused cycle neither runs nor counts a call, so threads depending on this one keep
			// waiting.
			if(!mPausing)
			{
				mRunnable.runTimed();
				// after successfull run increment calls...
				if(null != mMonitor)
					++mMonitor.mCalls;
			}
		}
		
		/* get it again. This value may be slightly passed by now...
		 * and set minimum possible next running time. */		
		final long cmp 		= nanoTime();
		// Adds the period to the previous target, not to now, so the schedule does not drift; with
		// period 10 ms, min delay 5 ms and target 100 ms, finishing at 102 gives 110, but
		// finishing at 108 gives 113. A cycle triggered at 104 before target 110 moves the target
		// to 120.
		mTargetTime 		+= mPeriodL;
		
		final long minTime = cmp + mMinDelayL;
		if(mTargetTime < minTime)
		{
			mTargetTime = minTime;
		}				
	}	
	//---------------------------------------------------------------------------------------------
	//	static methods
	//---------------------------------------------------------------------------------------------	
	
	
	public static float getTimeDilatation()
	{
		return sTimeDilatation;
	}
	
	public static void setTimeDilatation(final float timeDilatation)
	{
		// Values below 1 are stored as 1, e.g. 0.5f becomes 1f.
		sTimeDilatation =  timeDilatation < 1f ? 1f : timeDilatation;
	}
}
