/*
 * Runs an IRunnable on its own thread on a fixed schedule. The thread calls init once, waits an
 * optional initial delay, then calls runTimed repeatedly. Between calls it waits for a target time
 * that advances by one period, but the next call never comes sooner than the minimum delay after
 * the previous one ended. trigger wakes the wait early, pause skips callbacks while keeping the
 * schedule, and terminate (also run by a shutdown hook) stops and joins the thread. With the
 * dependency flag on, each instance registers a keyed monitor in a static registry, and
 * dependencies on keys not yet registered wait as pending until a monitor with that key appears.
 */
package org.jallelin.robot.util;

import java.util.ArrayList;
import java.util.LinkedList;

import org.jallelin.robot.compile.CS;

public class XTimedThread {
	
	//===== Static =====
	
	private static final long MILLION = 1000000;
	
	/**
	 * Fixed when the class loads, so nanoTime() returns nanoseconds elapsed since then.
	 */
	private static final long sStartNanos = System.nanoTime();
	
	/**
	 * Static registry shared by all instances, guarded by the class lock of the static
	 * synchronized methods below.
	 */
	private static final ArrayList<BMonitor> sRegisteredThreadMonitors = CS.TIMED_THREAD_DEPENDENCIES ? new ArrayList<BMonitor>() : null;
	private static final ArrayList<Dependency> sPendingDependencies = CS.TIMED_THREAD_DEPENDENCIES ? new ArrayList<Dependency>() : null;
	
	private static volatile float sTimeDilatation = 1.0f;
	
	//===== Privates =====
	
	private final Thread mThread = new Thread(new Run()); //Thread control using delegation.
	/**
	 * mSynchObject guards waiting, triggering and timeout changes. mStateMonitor serializes the
	 * control methods. mRunMonitor is held around each runTimed call.
	 */
	private final Object mSynchObject = new Object();
	private final Object mStateMonitor = new Object();
	private final Object mRunMonitor = new Object();
	
	private final ShutdownHook mShutdownHook = new ShutdownHook();
	
	private LinkedList<Dependency> mDependencies = CS.TIMED_THREAD_DEPENDENCIES ? new LinkedList<Dependency>() : null;
	private volatile Monitor mMonitor = null;//TODO Create monitor on demand. Also memory leak by this-escape! 
	
	private volatile IRunnable mRunnable = null;
	private volatile boolean mTimeDilatationEnabled = CS.TIMED_THREAD_DILATATION;
	
	private volatile boolean mStarted = false;
	private volatile boolean mPausing = false;
	private volatile boolean mTerminate = false;
	/**
	 * Set by trigger and cleared by callRunTimed. The loop skips its wait while the flag is set,
	 * so a trigger that arrives before the wait starts is not lost.
	 */
	private volatile boolean mTrigger = false; // boolean for "spurious wakeup"
	
	private volatile long mTargetTime = 0; //Target time in millis
	
	private volatile int mPeriodMillis = 10;
	private volatile int mMinDelayMillis = 5;
	private volatile int mInitialDelayMillis = 0;
	/**
	 * Long copies the run loop reads, refreshed by initTimeouts from the int fields.
	 */
	private volatile long mPeriodL, mMinDelayL, mInitialDelayL;
	private volatile float mPeriodF, mMinDelayF, mInitialDelayF;
	
	//===== Start =====
	
	public XTimedThread(IRunnable runnable) {
		if(null==runnable) throw new IllegalArgumentException("XTimedThread: Runnable is null");
		mRunnable = runnable;
		// The key is the thread's generated name at construction; a later setName changes getName
		// but not getKey.
		if(CS.TIMED_THREAD_DEPENDENCIES) mMonitor = new Monitor(mThread.getName());
		initTimeouts();
	}
	
	public XTimedThread(String key, IRunnable runnable) {
		if(null==key) throw new IllegalArgumentException("XTimedThread: Key is null");
		if(null==runnable) throw new IllegalArgumentException("XTimedThread: Runnable is null");
		mRunnable = runnable;
		mThread.setName(key);
		if(CS.TIMED_THREAD_DEPENDENCIES) mMonitor = new Monitor(key);
		initTimeouts();
	}
	
	/**
	 * Must follow any change to the int timeouts, because the loop reads only the cached copies.
	 */
	private void initTimeouts() {
		//Caching long and float values for time dilatation.
		mPeriodL = mPeriodMillis;
		mMinDelayL = mMinDelayMillis;
		mInitialDelayL = mInitialDelayMillis;
		mPeriodF = mPeriodL;
		mMinDelayF = mMinDelayL;
		mInitialDelayF = mInitialDelayL;
	}
	
	//===== Getter, Setter =====
	
	public String getKey() {
		return null == mMonitor ? null : mMonitor.getKey();
	}
	
	public String getName() {
		return mThread.getName();
	}
	
	public void setName(String name) {
		mThread.setName(name);
	}
	
	public int getPriority() {
		return mThread.getPriority();
	}
	
	public void setPriority(int priority) {
		mThread.setPriority(priority);
	}
	
	public void setDaemon(boolean daemon) {
		mThread.setDaemon(daemon);
	}
	
	public boolean timeDilatationEnabled() {
		return mTimeDilatationEnabled;
	}
	
	public void enableTimeDilatation(boolean enabled) {
		if(CS.TIMED_THREAD_DILATATION) mTimeDilatationEnabled = enabled; //TODO subject to synchronization
	}
	
	//===== Control =====
	
	public void start() {
		// The volatile check skips locking after the first start. The recheck under the lock
		// ensures the hook is added and the thread started once.
		if(!mStarted) {
			synchronized (mStateMonitor) {
				if(!mStarted) {
					Runtime.getRuntime().addShutdownHook(mShutdownHook); // fail-safe shutdown
					mThread.start();
					mStarted = true;
				}
			}
		}
	}

	public void pause() {
		synchronized (mStateMonitor) {
			synchronized (mRunMonitor) {
				// Holding mRunMonitor makes pause return only after any runTimed already in
				// progress has finished. The thread keeps its timing, and callRunTimed skips the
				// callback while the flag is set.
				mPausing = true; // TODO Should we start waiting upon method call? The current implementation is bad!
			}
		}
	}
	
	public void resume() {
		synchronized (mStateMonitor) {
			mPausing = false;
		}
	}
	
	public void terminate() {
		// Does nothing before start or after the first call. When run from the shutdown hook,
		// removing the hook throws IllegalStateException, which is ignored below.
		if(mStarted && !mTerminate) {
			synchronized (mStateMonitor) {
				if(!mTerminate) {
					mRunnable.terminate(); // to cancel a run timed call
					mTerminate = true; // ends the run loop
					if(mThread.isAlive()) {
						// The interrupt makes a pending wait throw InterruptedException. join then
						// waits for run's finally block, so shutdown has run by the time terminate
						// returns.
						mThread.interrupt(); // cancels wait timed
						try {
							mThread.join();
						}
						catch (InterruptedException e) {
							Thread.currentThread().interrupt(); // re-interrupt
						}
					}
					try {
						Runtime.getRuntime().removeShutdownHook(mShutdownHook);
					}
					catch (IllegalStateException e) {
						// JVM is already shutting down.
					}
				}
			}
		}
	}
	
	/**
	 * Example: period 10, target 100, trigger at 95 runs the callback early and sets the target to
	 * 110. The call due at 100 is replaced, not added.
	 */
	public void trigger()	{ // This method prematurely calls the runTimed() method once
		synchronized (mSynchObject) { // minimal impact on the set target time
			mTrigger = true;
			mSynchObject.notify();
		}
	}

	//===== Timed methods =====
	
	public int getPeriod() {
		return mPeriodMillis;
	}
	
	public int getMinDelay() {
		return mMinDelayMillis;
	}
	
	public int getInitialDelay() {
		return mInitialDelayMillis;
	}
	
	public void setTimeouts(int periodMillis, int minDelayMillis, int initialDelayMillis) {
		synchronized (mSynchObject) {
			// setTimeouts(0, -3, -1) stores 1, 0, 0. The initial delay is read only once when the
			// thread begins, so changing it later has no effect.
			mPeriodMillis = periodMillis > 0 ? periodMillis : 1;
			mMinDelayMillis = minDelayMillis < 0 ? 0 : minDelayMillis;
			mInitialDelayMillis = initialDelayMillis < 0 ? 0 : initialDelayMillis;
			initTimeouts();
		}
	}
	
	//===== Dependencies =====
	
	public BMonitor getMonitor() {
		return mMonitor;
	}
	
	public void addDependency(String key, int minCalls) {
		if(CS.TIMED_THREAD_DEPENDENCIES) {
			synchronized (mSynchObject) {
				// For a key that is still pending, every caller shares one entry, which keeps the
				// first caller's minCalls.
				mDependencies.add(getDependency(key, minCalls));
			}
		}
	}

	public void addDependency(XTimedThread thread, int minCalls) {
		if(CS.TIMED_THREAD_DEPENDENCIES) {
			addDependency(thread.getKey(), minCalls);
		}
	}

	public void addDependency(BMonitor monitor, int minCalls) {
		if(CS.TIMED_THREAD_DEPENDENCIES) {
			if(null != monitor) {
				addDependency(monitor.getKey(), minCalls);
			}
		}
	}

	public void clearDependencies() {
		if(CS.TIMED_THREAD_DEPENDENCIES) {
			mDependencies.clear();
		}
	}
	
	//===== Run loop =====

	/**
	 * The thread's run method. Only called from the run method of mThread.
	 */
	private void run() {
		try {
			mRunnable.init();
			// The schedule starts after init returns, so init's duration does not shorten the
			// initial delay.
			mTargetTime = System.currentTimeMillis();

			if(mInitialDelayL > 0) {
				// Initial delay
				mTargetTime += mInitialDelayL; // No need for dilatation here
				waitUntilTargetTime();
			}
			
			callRunTimed();
			
			while(!mTerminate && !mThread.isInterrupted()) {
				synchronized (mSynchObject) {
					// The check and the wait share one lock, so trigger cannot set the flag
					// between them; waitUntilTargetTime re-enters the same monitor.
					if(!mTrigger) waitUntilTargetTime();
				}
				callRunTimed();
			}
		}
		catch (InterruptedException e1) {
			; // THIS IS OK, NORMAL SHUTDOWN. Result of class method terminate or shutdown hook.
		}
		finally {
			if(CS.LOGGING) XLog.i(getKey(), "XTimedThread shut down.");
			
			// Runs on every exit of the loop, including when init or runTimed throws.
			mRunnable.shutdown();
		}
	}
	
	private void waitUntilTargetTime() throws InterruptedException {
		long now = System.currentTimeMillis();
		// A target already reached means no wait. The strict check also avoids wait(0), which
		// would block until notified.
		if(mTargetTime > now) {
			synchronized (mSynchObject) {
				mSynchObject.wait(mTargetTime - now);
			}
		}
	}
	
	private void callRunTimed() throws InterruptedException {
		if(CS.LOGGING) XLog.i(getKey(), "Thread calling runTimed().");
		
		// Cleared before the callback, so a trigger during runTimed causes one more early call.
		mTrigger = false;
		synchronized (mRunMonitor) {
			if( ! mPausing) {
				mRunnable.runTimed();
			}
		}
		
		// TODO Time dilatation
		
		long now = System.currentTimeMillis();
		// Advancing from the old target rather than from now keeps the period free of drift.
		// Example: period 10, min delay 5, target 100, runTimed ends at 108: 110 is less than 113,
		// so the target becomes 113.
		mTargetTime += mPeriodL;
		long minTime = now + mMinDelayL;
		if(mTargetTime < minTime) mTargetTime = minTime;
		//TODO time dilatate 	
	}
	
	//===== Clock functions =====
	
	public static float getTimeDilatation() {
		return sTimeDilatation;
	}
	
	public static void setTimeDilatation(float value) {
		// Values below 1, including negatives, become 1.
		sTimeDilatation = value < 1.0f ? 1.0f : value;
	}
	
	/**
	 * Monitors compare by key, so a second monitor with the same key is logged and not added. A
	 * new key resolves and removes every pending dependency for it; the backward loop keeps
	 * indexes valid while removing.
	 */
	private static synchronized void registerThreadMonitor(BMonitor monitor) {
		if(CS.TIMED_THREAD_DEPENDENCIES) {
			if(!sRegisteredThreadMonitors.contains(monitor)) {
				sRegisteredThreadMonitors.add(monitor);
				
				// Process pending dependencies
				for(int i=sPendingDependencies.size()-1; i>-1; i--) {
					Dependency d = sPendingDependencies.get(i);
					if(d.mMonitor==null && d.mKey.equals(monitor.getKey())) {
						d.mMonitor = monitor;
						sPendingDependencies.remove(i);
					}
				}
			}
			else {
				XLog.e("Monitor", "Thread monitor \""+ monitor.getKey() +"\" registered twice.");
			}
		}
	}

	/**
	 * Removes this exact instance by identity, whereas unregisterThreadMonitor removes the last
	 * entry with a matching key.
	 */
	private static synchronized void unregisterThreadMonitorInstance(BMonitor monitor) {
		if(CS.TIMED_THREAD_DEPENDENCIES) {
			for(int i=sRegisteredThreadMonitors.size()-1; i>-1; i--) {
				if(sRegisteredThreadMonitors.get(i) == monitor) {
					sRegisteredThreadMonitors.remove(i);
					return;
				}
			}
		}
	}

	private static synchronized void unregisterThreadMonitor(String key) {
		if(CS.TIMED_THREAD_DEPENDENCIES) {
			for(int i=sRegisteredThreadMonitors.size()-1; i>-1; i--) {
				if(sRegisteredThreadMonitors.get(i).getKey().equals(key)) {
					sRegisteredThreadMonitors.remove(i);
					return;
				}
			}
			XLog.e("Monitor", "Thread monitor \""+ key +"\" does not exist.");
		}
	}
	
	private static synchronized Dependency getDependency(String key, int minCalls) {
		if(CS.TIMED_THREAD_DEPENDENCIES) {
			//Already registered?
			for(int i=sRegisteredThreadMonitors.size()-1; i>-1; i--) {// Use reversed order for speed when shutting down
				if(sRegisteredThreadMonitors.get(i).getKey().equals(key)) {
					// A registered key gives a fresh Dependency on each call, already bound to its
					// monitor.
					return new Dependency(sRegisteredThreadMonitors.get(i), minCalls);
				}
			}
			//Already stored as pending?
			for(int i=sPendingDependencies.size()-1; i>-1; i--) {// Use reversed order for speed if monitor is unregistered
				if(sPendingDependencies.get(i).mKey.equals(key)) {
					return sPendingDependencies.get(i);
				}
			}
			//Store pending
			Dependency result = new Dependency(key, minCalls);
			// Stays pending until registerThreadMonitor sees the key.
			sPendingDependencies.add(result);
			return result;
		}
		else {
			return null;
		}
	}
	
	//===== Other =====

	private static long nanoTime() {
		return System.nanoTime() - sStartNanos;
	}
	
	//===== Defs =====
	
	public static interface IRunnable {
		
		public void init();
		
		public void runTimed();
		
		public void terminate();
		
		public void shutdown();
	}
	
	private class ShutdownHook extends Thread {
		@Override
		public void run() {
			XTimedThread.this.terminate();
		}
	}
	
	private class Run implements Runnable {
		public void run() {
			XTimedThread.this.run();
		}
	}
	
	/**
	 * Links a key to a monitor, which stays null while pending. minCalls is raised to at least 1,
	 * and mTargetCalls starts equal to it.
	 */
	private static class Dependency {
		private final String mKey;
		private volatile BMonitor mMonitor;
		private volatile int mMinCalls;
		private long mTargetCalls;
		
		private Dependency(String key, int minCalls) {
			super();
			mKey = key;
			mMonitor = null;
			mMinCalls = minCalls < 1 ? 1 : minCalls;
			mTargetCalls = mMinCalls;
		}
		
		private Dependency(BMonitor monitor, int minCalls) {
			super();
			mKey = monitor.getKey();
			mMonitor = monitor;
			mMinCalls = minCalls < 1 ? 1 : minCalls;
			mTargetCalls = mMinCalls;
		}
	}

	private static class Monitor extends BMonitor {
		private volatile long mCalls = 0;
		
		Monitor(String key) {
			super(key);
		}
		@Override
		public long getCalls() {
			return mCalls;
		}
	}
	
	/**
	 * The constructor registers the monitor before any subclass constructor body runs. Equality
	 * uses the key only.
	 */
	public static abstract class BMonitor {
		private final String mKey;
		
		protected BMonitor(String key) {
			super();
			mKey = key;
			registerThreadMonitor(this);
		}
		
		public final String getKey() {
			return mKey;
		}
		
		protected final void unregister() {
			unregisterThreadMonitor(mKey);
		}
		
		public abstract long getCalls();
		
		@Override
		public boolean equals(Object obj) {
			if(this == obj) return true;
			if(null!=obj && obj instanceof BMonitor) return mKey.equals(((BMonitor)obj).mKey);
			return false;
		}
		
		@Override
		protected void finalize() {
			unregisterThreadMonitorInstance(this);
		}
	}
}
