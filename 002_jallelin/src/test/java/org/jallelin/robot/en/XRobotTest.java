/*
 * Drives each English facade device on one simulator that runs without a window, and checks what
 * the simulator reports. These calls match the German test's, but the English facade gives times
 * in milliseconds, takes the wheel diameter before the track width, and writes a character at
 * column then line. A few checks go further: the target speed is capped at the maximum, the
 * measured speed is checked, and the display must be empty after clearing. The simulator, factory,
 * session adapter and timer are made once and shared; tests reset the counters they measure,
 * because their order is not fixed.
 */
package org.jallelin.robot.en;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jallelin.robot.adapter.XAdapter;
import org.jallelin.robot.defs.EButtonType;
import org.jallelin.robot.defs.ISessionAdapter;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/** Robot programs' calls through the English facade, on the simulator without a window. */
@Timeout(60)
class XRobotTest {

	static IObjectFactory sFactory;
	static ISessionAdapter sSession;
	static ITimer sTimer;

	/**
	 * The simulator starts first, because XRobot.objectFactory is made only after it.
	 */
	@BeforeAll
	static void startSimulator() {
		XSimProbe.startHidden();
		sFactory = XRobot.objectFactory;
		sSession = XAdapter.getFactory().getSessionAdapter();
		sTimer = sFactory.createTimer();
	}

	@Test
	void aMotorRotatesAsAsked() {
		final IMotor motor = sFactory.createMotor(EMotorPort.B);
		// A target of 1e6 exceeds what the motor can do, so it is capped at getMaxSpeed.
		motor.setTargetSpeed(1e6f);
		assertEquals(motor.getMaxSpeed(), motor.getTargetSpeed());
		motor.setTargetSpeed(300f);
		motor.setTargetAcceleration(2000f);
		assertEquals(2000f, motor.getTargetAcceleration());
		motor.resetPosition();
		motor.rotateByAngle(180f, XRobot.WAIT);
		assertEquals(180f, motor.getPosition(), 3f);
		motor.rotateToPosition(90f, XRobot.WAIT);
		assertEquals(90f, motor.getPosition(), 3f);
		final long t0 = sTimer.getSystemTime();
		// Time in milliseconds: 400 here matches the German 0.4 s.
		motor.rotateTime(400f, XRobot.BACKWARD, XRobot.WAIT);
		assertEquals(400, sTimer.getSystemTime() - t0, 60);
		assertTrue(motor.getPosition() < 30f);
		motor.rotate(XRobot.FORWARD);
		sTimer.wait(200);
		assertTrue(motor.isMoving());
		// After 200 ms forward at a target of 300, the measured speed must be within 30 of it.
		assertEquals(300f, motor.getSpeed(), 30f);
		motor.stopRotation(XRobot.WAIT);
		assertFalse(motor.isMoving());
		assertFalse(motor.isStalled());
	}

	@Test
	void aPilotOnAAndCDrivesAsAsked() {
		// The wheel diameter (5) comes before the track width (10), the reverse of the German
		// factory.
		final IPilot pilot = sFactory.createPilot(EMotorPort.A, EMotorPort.C, 5f, 10f);
		assertEquals(5f, pilot.getWheelDiameter());
		assertEquals(10f, pilot.getTrackWidth());
		pilot.setTargetSpeedToMax();
		pilot.setTargetAccelerationToMax();
		pilot.moveStraight(10f, XRobot.WAIT);
		assertEquals(10f, pilot.getTachoCount(), 0.2f);
		pilot.rotateByAngle(90f, XRobot.WAIT);
		assertEquals(90f, pilot.getOrientation(), 1f);
		pilot.rotateToOrientation(45f, XRobot.WAIT);
		assertEquals(45f, pilot.getOrientation(), 1f);
		pilot.resetCounters();
		pilot.moveRadius(10f, 90f, XRobot.WAIT);
		assertEquals(90f, pilot.getOrientation(), 1f);
		// A quarter circle of radius 10 gives a tacho of 10·π/2 ≈ 15.7.
		assertEquals(10f * Math.PI / 2, pilot.getTachoCount(), 0.3f);
		pilot.resetCounters();
		pilot.moveArc(5f, -45f, XRobot.WAIT); // its values go to the pilot as they are
		assertEquals(-45f, pilot.getOrientation(), 1f);
		assertEquals(5f, pilot.getTachoCount(), 0.2f);
		pilot.resetCounters();
		pilot.moveCurvature(50f, XRobot.FORWARD); // the left wheel stands
		sTimer.wait(300);
		pilot.stopMotion(XRobot.WAIT);
		assertFalse(pilot.isMoving());
		// Pivoting on the standing wheel gives a heading of tacho·360/(π·track). For example, a
		// tacho of 5 on a track of 10 gives about 57.3 degrees.
		assertEquals(pilot.getTachoCount() * 360 / (Math.PI * pilot.getTrackWidth()), pilot.getOrientation(), 1f);
		pilot.resetCounters();
		pilot.moveCurvature(0f, XRobot.BACKWARD);
		sTimer.wait(300);
		pilot.stopMotion(XRobot.WAIT);
		assertTrue(pilot.getTachoCount() < -1f);
	}

	@Test
	void aTouchSensorAndABrickButtonReportPresses() {
		final ITouchSensor touch = sFactory.createTouchSensor(ESensorPort.S1);
		assertFalse(touch.isPressed());
		// Nothing presses S1, so the 100 ms wait times out.
		assertFalse(touch.waitUntilPressed(100));
		final ITouchSensor enter = sFactory.createTouchSensor(EButton.ENTER);
		// ENTER is held for 300 ms: still down after the press event, and released within the 1000
		// ms wait.
		sSession.pressButton(EButtonType.ENTER, 300);
		assertTrue(enter.waitForPressEvent(1000));
		assertTrue(enter.isPressed());
		assertTrue(enter.waitForReleaseEvent(1000));
		assertTrue(enter.waitUntilReleased(100));
	}

	@Test
	void theSoundAndUltrasonicSensorsMeasure() {
		final ISensor sound = sFactory.createSoundSensor(ESensorPort.S3);
		sound.setIntegrationTime(50);
		assertEquals(50, sound.getIntegrationTime());
		sSession.setNoiseLevel(80);
		// A noise level of 80 must push the reading above 60, and a level of 5 must bring it below
		// 30, each within 2 s.
		assertTrue(sound.waitUntilBeyondLimit(60f, 2000));
		sSession.setNoiseLevel(5);
		assertTrue(sound.waitUntilBelowLimit(30f, 2000));
		final ISensor ultrasonic = sFactory.createUltrasonicSensor(ESensorPort.S4);
		assertTrue(ultrasonic.getMeasuredValue() > 0);
		// A reading above 0 never falls below 0, so the wait returns false.
		assertFalse(ultrasonic.waitUntilBelowLimit(0f, 100));
	}

	@Test
	void aLightSensorsListenerGetsTheNewValueAndTheTolerances() {
		final ILightSensor light = sFactory.createLightSensor(ESensorPort.S2);
		light.switchLightOff();
		sTimer.wait(50);
		final float dark = light.getMeasuredValue();
		// A thread-safe list, so the listener's adds and the test's reads do not collide.
		final List<Object[]> events = new CopyOnWriteArrayList<>();
		light.setFilterTolerances(5f, 0f);
		light.setListener((sensor, value, rate, valueFilter, rateFilter) -> events.add(new Object[] { sensor, value, rate, valueFilter, rateFilter }));
		light.switchLightOn();
		sTimer.wait(100);
		light.clearListener();
		final float bright = light.getMeasuredValue();
		assertTrue(bright > dark);
		// The last event carries this sensor, the current value, a positive rate (the light got
		// brighter) and the tolerances unchanged.
		final Object[] last = events.get(events.size() - 1);
		assertSame(light, last[0]);
		assertEquals(bright, (Float) last[1], 0.01f);
		assertTrue((Float) last[2] > 0);
		assertEquals(5f, (Float) last[3]);
		assertEquals(0f, (Float) last[4]);
	}

	@Test
	void theDisplayShowsWhatIsWritten() throws Exception {
		final IDisplay display = sFactory.createDisplay();
		display.clear();
		display.write("Hello", 2, 1);
		display.write(42, 0, 2);
		display.write('x', 5, 3);
		display.write(7, 0, 4, 3);
		display.write(1.5f, 0, 5);
		// "  Hello" loses "el" and reads "  H  lo".
		display.clearCharacters(1, 3, 2); // line 1 from column 3
		String[] lines = XSimProbe.display();
		assertEquals("  H  lo", lines[1].stripTrailing());
		assertEquals("42", lines[2].trim());
		assertEquals("     x", lines[3].stripTrailing());
		assertEquals("  7", lines[4].stripTrailing());
		assertEquals(1.5f, Float.parseFloat(lines[5].trim()));
		display.clearLine(2);
		display.refresh();
		assertEquals("", XSimProbe.display()[2].trim());
		display.clear();
		// After clear, joining every line gives only blanks.
		assertEquals("", String.join("", XSimProbe.display()).trim());
	}

	@Test
	void theSpeakerPlaysForTheAskedTime() {
		final ISpeaker speaker = sFactory.createSpeaker();
		speaker.setVolume(40);
		assertEquals(40, speaker.getVolume());
		long t0 = sTimer.getSystemTime();
		speaker.playTone(440, 300);
		speaker.playTone(880, 100, 20);
		// The calls block: 300 ms plus 100 ms is about 400 ms.
		assertEquals(400, sTimer.getSystemTime() - t0, 60);
		t0 = sTimer.getSystemTime();
		speaker.playNote(ESound.PIANO, 4, 200);
		speaker.pause(100);
		assertEquals(300, sTimer.getSystemTime() - t0, 60);
		t0 = sTimer.getSystemTime();
		speaker.playBeep();
		speaker.playTwoBeeps();
		speaker.playBeepSequence();
		speaker.playBeepSequenceUp();
		speaker.playBuzz();
		assertTrue(sTimer.getSystemTime() > t0);
	}

	@Test
	void theTimerWaits() {
		final long t0 = sTimer.getSystemTime();
		sTimer.wait(250);
		// The wait blocks for 250 ms, plus or minus 50.
		assertEquals(250, sTimer.getSystemTime() - t0, 50);
	}

	@Test
	void thePCConsoleWritesToItsFile() throws Exception {
		// Must come before createPCConsole: the simulated console's writer is swapped for a
		// temporary file.
		final File file = XSimProbe.consoleFile();
		final IPCConsole console = sFactory.createPCConsole();
		console.open();
		console.write("a");
		console.writeln("b");
		console.close();
		// The file is read after close, and writeln adds the "\n".
		assertEquals("ab\n", Files.readString(file.toPath()));
	}
}
