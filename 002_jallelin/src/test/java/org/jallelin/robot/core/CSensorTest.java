package org.jallelin.robot.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jallelin.robot.defs.ESensorPort;
import org.jallelin.robot.defs.ESensorType;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class CSensorTest {

	static XStandInFactory sFactory;
	/**
	 * Shared by the tests; S1 holds the touch sensor and S2 the light sensor.
	 */
	static CSensor sTouch, sLight;

	@BeforeAll
	static void startSession() throws Exception {
		sFactory = XStandInFactory.install();
		CSessionManager.initSession();
		// set before the sensors' first update
		sTouch = CSensor.getSensor(ESensorPort.S1, ESensorType.TOUCH_SENSOR);
		sTouch.setIntegrationTime(300);
		sLight = CSensor.getSensor(ESensorPort.S2, ESensorType.LIGHT_SENSOR);
		sLight.setIntegrationTime(300);
		CSessionManager.startSession();
	}

	/**
	 * Polls for about a second at most and never fails on its own; the assertion after it decides.
	 */
	static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 1000 && !condition.getAsBoolean(); ++i) {
			Thread.sleep(1);
		}
	}

	@Test
	void integrationKeepsTheProgramsTimeAndSmoothsTheValue() throws InterruptedException {
		assertEquals(0f, sLight.getOutputValue());
		Thread.sleep(50);
		assertEquals(300, sLight.getIntegrationTime());
		assertEquals(0f, sLight.getChangeRate()); // the first update's zero interval gives no rate
		// mSensors[1] is the adapter behind port S2, the light sensor.
		sFactory.mSensors[1].mValue = 100f;
		waitFor(() -> sLight.getOutputValue() > 0);
		// With a 300 ms integration, the first output after a jump from 0 to 100 is still below
		// half of it.
		assertTrue(sLight.getOutputValue() < 50);
		assertTrue(sLight.getChangeRate() > 0);
		// The value goes on rising toward 100, so it passes 90 within 2 s.
		assertTrue(sLight.waitUntilBeyondLimit(90f, 2000));
	}

	@Test
	void anIntegratedTouchSensorSwitchesWithHysteresis() throws InterruptedException {
		sFactory.mSensors[0].mValue = 1f;
		assertTrue(sTouch.waitUntilPressed(2000));
		sFactory.mSensors[0].mValue = 0f;
		Thread.sleep(40);
		assertTrue(sTouch.isPressed()); // the integrated value has to fall a full 0.5 first
		assertTrue(sTouch.waitUntilReleased(2000));
	}

	@Test
	void theEventFilterPassesChangesBeyondItsResolutions() throws InterruptedException {
		final CSensor sensor = CSensor.getSensor(ESensorPort.S3, ESensorType.LIGHT_SENSOR);
		final List<float[]> events = new CopyOnWriteArrayList<>();
		// Value resolution 10 with rate resolution 0: only a change of at least 10 passes.
		sensor.setEventFilter(10f, 0f);
		sensor.setEventHandler((n, oldV, newV, oldR, newR) -> events.add(new float[] { newV, newR }));
		Thread.sleep(50);
		final int n0 = events.size();
		// A change of 5 is below 10, so no event follows.
		sFactory.mSensors[2].mValue = 5f; // value resolution only
		Thread.sleep(60);
		assertEquals(n0, events.size());
		// A change from 5 to 12 is more than 10, so an event follows with the new value 12.
		sFactory.mSensors[2].mValue = 12f;
		waitFor(() -> events.size() > n0);
		assertEquals(12f, events.get(n0)[0]);
		sensor.setEventFilter(0f, 0f); // every update
		final int n1 = events.size();
		Thread.sleep(60);
		// With both resolutions at zero, each update gives an event, at least 3 in 60 ms.
		assertTrue(events.size() >= n1 + 3);
		sensor.setEventFilter(0f, 1000f); // rate resolution only
		// Lets earlier events arrive before counting.
		Thread.sleep(20);
		final int n2 = events.size();
		Thread.sleep(60);
		// A steady value gives no rate, so no event passes the rate resolution.
		assertEquals(n2, events.size());
		sFactory.mSensors[2].mValue = 100f;
		waitFor(() -> events.size() > n2);
		// The jump from 12 to 100 gives a rate of at least 1000, and that event passes.
		assertTrue(events.get(n2)[1] >= 1000f);
		sensor.setEventFilter(1000f, 1000f); // either resolution
		Thread.sleep(60);
		final int n3 = events.size();
		sFactory.mSensors[2].mValue = 150f;
		waitFor(() -> events.size() > n3);
		// Trace: 100 to 150 is a change of 50, far below the value resolution of 1000, so this
		// event passes on its rate alone.
		assertEquals(150f, events.get(n3)[0]);
	}

	@Test
	void theInvalidSensorAnswersAtOnceAndTakesNoListener() {
		// S1 already holds a touch sensor, so asking for a light sensor there gives the invalid
		// sensor.
		final CSensor invalid = CSensor.getSensor(ESensorPort.S1, ESensorType.LIGHT_SENSOR); // S1 holds a touch sensor
		assertSame(invalid, CSensor.getSensor(ESensorPort.S4, ESensorType.INVALID_SENSOR));
		// The invalid sensor answers without waiting for an update, and setting a handler on it
		// neither blocks nor raises an overflow.
		assertTimeoutPreemptively(Duration.ofSeconds(1), () -> {
			assertEquals(sFactory.getInvalidSensorAdapter().getValue(), invalid.getOutputValue());
			invalid.setEventHandler((n, oldV, newV, oldR, newR) -> { });
			assertFalse(invalid.getAndResetOverflowFlag());
		});
	}
}
