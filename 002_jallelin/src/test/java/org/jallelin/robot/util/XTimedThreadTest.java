/*
 * Runs XTimedThread on a counting runnable to check four things: pausing and resuming, a
 * dependency that lets one thread run at most once per three runs of another, clearing
 * dependencies, and reusing a thread key after termination. Every check rests on sleeps of 20 to
 * 100 ms, so the margins depend on the timeouts that started sets.
 */
package org.jallelin.robot.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class XTimedThreadTest {

	static class Counter implements XTimedThread.IRunnable {
		final AtomicInteger mCalls = new AtomicInteger();
		public void init() { }
		public void runTimed() { mCalls.incrementAndGet(); }
		public void terminate() { }
		public void shutdown() { }
	}

	static XTimedThread started(XTimedThread thread) {
		// Daemon threads, so a thread that a failed test leaves running does not keep the JVM
		// alive.
		thread.setTimeouts(2, 1, 0);
		thread.setDaemon(true);
		thread.start();
		return thread;
	}

	@Test
	void aPausedThreadDoesNotRunUntilResumed() throws InterruptedException {
		final Counter counter = new Counter();
		final XTimedThread thread = started(new XTimedThread(counter));
		Thread.sleep(50);
		thread.pause();
		final int calls = counter.mCalls.get();
		assertTrue(calls > 0);
		Thread.sleep(50);
		assertEquals(calls, counter.mCalls.get());
		thread.resume();
		Thread.sleep(50);
		assertTrue(counter.mCalls.get() > calls);
		thread.terminate();
	}

	@Test
	void aDependentThreadWaitsForTheCallsOfTheOther() throws InterruptedException {
		final Counter master = new Counter(), dependent = new Counter();
		final XTimedThread masterThread = new XTimedThread("XTimedThreadTest master", master);
		final XTimedThread dependentThread = new XTimedThread(dependent);
		// The dependent runs at most once per 3 master calls. For example, after 10 dependent
		// calls the master has made at least 27, which the assert below checks as 3 * calls <=
		// master + 3.
		dependentThread.addDependency("XTimedThreadTest master", 3);
		started(masterThread);
		started(dependentThread);
		Thread.sleep(100);
		masterThread.pause();
		// This wait lets a dependent call already under way finish before the count is taken.
		Thread.sleep(20);
		final int calls = dependent.mCalls.get();
		assertTrue(calls > 0);
		assertTrue(3 * calls <= master.mCalls.get() + 3);
		Thread.sleep(50);
		assertEquals(calls, dependent.mCalls.get()); // holds while the other pauses
		masterThread.terminate();
		dependentThread.terminate();
	}

	@Test
	void clearingDependenciesKeepsTheThreadRunning() throws InterruptedException {
		final Counter counter = new Counter();
		final XTimedThread thread = started(new XTimedThread(counter));
		Thread.sleep(20);
		thread.clearDependencies();
		Thread.sleep(20);
		final int calls = counter.mCalls.get();
		Thread.sleep(50);
		assertTrue(counter.mCalls.get() > calls);
		thread.terminate();
	}

	@Test
	void aKeyIsFreeAgainAfterTermination() throws InterruptedException {
		started(new XTimedThread("XTimedThreadTest again", new Counter())).terminate();
		started(new XTimedThread("XTimedThreadTest again", new Counter())).terminate();
	}
}
