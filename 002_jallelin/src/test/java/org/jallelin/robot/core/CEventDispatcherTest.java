package org.jallelin.robot.core;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jallelin.robot.defs.D;
import org.jallelin.robot.defs.ESensorPort;
import org.jallelin.robot.defs.ESensorType;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class CEventDispatcherTest {

	/**
	 * Handlers may run on another thread while the test reads, hence a copy-on-write list.
	 */
	static final List<float[]> sEvents = new CopyOnWriteArrayList<>();
	/**
	 * Each event is kept as its five arguments; the first is the sensor's port id, as the check on
	 * adapter 3 shows.
	 */
	static final CEventDispatcher.IHandler sHandler = (n, oldV, newV, oldR, newR) -> sEvents.add(new float[] { n, oldV, newV, oldR, newR });

	@BeforeAll
	static void startSession() throws Exception {
		XStandInFactory.install();
		CSessionManager.initSession();
		CSessionManager.startSession();
		// a sensor with a handler makes the sensor thread notify the dispatcher
		CSensor.getSensor(ESensorPort.S1, ESensorType.TOUCH_SENSOR).setEventHandler((n, oldV, newV, oldR, newR) -> { });
	}

	/**
	 * Polls for up to about a second, then waits 30 ms more so that any surplus events arrive
	 * before the count is checked.
	 */
	static void waitForEvents(int count) throws InterruptedException {
		for (int i = 0; i < 1000 && sEvents.size() < count; ++i) {
			Thread.sleep(1);
		}
		Thread.sleep(30);
	}

	@Test
	void eventsWithoutAHandlerAreDropped() throws InterruptedException {
		sEvents.clear();
		final CEventDispatcher dispatcher = CEventDispatcher.getDispatcher();
		final XStandInFactory.Sensor adapter = new XStandInFactory.Sensor(3, ESensorType.LIGHT_SENSOR);
		// No handler is set for this adapter yet, so this event is dropped.
		dispatcher.addEvent(sHandler, adapter, 1f, 2f, 3f, 4f);
		dispatcher.setEventHandler(adapter, sHandler);
		dispatcher.addEvent(sHandler, adapter, 5f, 6f, 7f, 8f);
		waitForEvents(1);
		assertEquals(1, sEvents.size());
		// Only the second event arrives, and it carries the adapter's port 3 first.
		assertArrayEquals(new float[] { 3f, 5f, 6f, 7f, 8f }, sEvents.get(0));
	}

	@Test
	void aFullQueueDropsEventsAndSetsTheOverflowFlagOnce() throws InterruptedException {
		sEvents.clear();
		final CEventDispatcher dispatcher = CEventDispatcher.getDispatcher();
		final XStandInFactory.Sensor adapter = new XStandInFactory.Sensor(2, ESensorType.LIGHT_SENSOR);
		dispatcher.setEventHandler(adapter, sHandler);
		// With the session paused nothing is delivered, so all twelve events pile up in the queue.
		CEventDispatcher.pauseSession();
		for (int i = 0; i < 12; ++i) {
			dispatcher.addEvent(sHandler, adapter, i, i, 0f, 0f);
		}
		// The queue holds ten, so two are dropped; the flag reports this once and is then cleared.
		assertTrue(dispatcher.getAndResetOverflowFlag(adapter));
		assertFalse(dispatcher.getAndResetOverflowFlag(adapter));
		CEventDispatcher.resumeSession();
		waitForEvents(10);
		assertEquals(10, sEvents.size());
		for (int i = 0; i < 10; ++i) {
			// Index 2 is the new value i, so the events arrive in the order they were added.
			assertEquals(i, sEvents.get(i)[2]);
		}
	}

	@Test
	void everySessionStartsWithOnePipePerSensor() throws Exception {
		// Calling it twice must rebuild the pipes, not add a second set.
		CEventDispatcher.initSession();
		CEventDispatcher.initSession();
		// mEventPipe is private, so it is read through reflection.
		final Field pipes = CEventDispatcher.class.getDeclaredField("mEventPipe");
		pipes.setAccessible(true);
		assertEquals(D.TOTAL_SENSOR_NUMBER, ((List<?>) pipes.get(CEventDispatcher.getDispatcher())).size());
	}
}
