/*
 * Starts the simulator in this JVM in HIDDEN mode, with no window, and drives it through the
 * facade and the session adapter. The checks are: how far a drive really moves the simulated
 * robot, localized texts, how long a beep takes, and how preferences behave through export,
 * import, saving and the version check. The factory and session adapter are shared by all tests.
 * The preference tests change stored settings that other tests then read.
 */
package org.jallelin.robot.sim;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.jallelin.robot.adapter.XAdapter;
import org.jallelin.robot.defs.ESimulationMode;
import org.jallelin.robot.defs.ISessionAdapter;
import org.jallelin.robot.en.EMotorPort;
import org.jallelin.robot.en.EWaitingMode;
import org.jallelin.robot.en.IObjectFactory;
import org.jallelin.robot.en.IPilot;
import org.jallelin.robot.en.ISpeaker;
import org.jallelin.robot.en.ITimer;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A robot program started first, with the simulator in the same JVM in HIDDEN mode (no window),
 * controlled through the factory's session adapter.
 */
class XSimulationHiddenTest {

	static IObjectFactory sFactory;
	static ISessionAdapter sSessionAdapter;

	@BeforeAll
	static void startHiddenSession() {
		// Setting the mode must return HIDDEN, and it must come before the factory is read.
		assertEquals(ESimulationMode.HIDDEN, XAdapter.setSimulationMode(ESimulationMode.HIDDEN));
		// Fully qualified, because in this package XRobot is the simulator's robot.
		sFactory = org.jallelin.robot.en.XRobot.objectFactory;
		sSessionAdapter = XAdapter.getFactory().getSessionAdapter();
		sSessionAdapter.startSession();
	}

	@Test
	void robotProgramMovesTheSimulatedRobotAsFarAsItAsked() {
		IPilot pilot = sFactory.createPilot(EMotorPort.B, EMotorPort.C);
		// The simulator's own robot, whose position is compared before and after the drive.
		XRobot robot = XSimulation.getSimulation().mRobot;
		XRobot.XDynamicData start = robot.getDynamicData();
		pilot.moveStraight(30, EWaitingMode.WAIT);
		// The straight line between start and end must be 30, plus or minus 1.
		assertEquals(30, XSimulationMainTest.distance(start, robot.getDynamicData()), 1);
	}

	@Test
	void textsMadeWhileTheSimulatorStartsAreLocalized() {
		// If the text still equalled its key, the messages would not have been loaded. The first
		// output mixer entry, made during start, must carry the same text.
		assertNotEquals("audio.off", XMsg.AUDIO_OFF);
		assertEquals(XMsg.AUDIO_OFF, XAudioSystem.getCBMixerInfosOut()[0].getName());
	}

	@Test
	void beepCostsTheRobotTheBeepsDuration() {
		ISpeaker speaker = sFactory.createSpeaker();
		ITimer timer = sFactory.createTimer();
		long t = timer.getSystemTime();
		speaker.playBeep();
		long beep = timer.getSystemTime() - t;
		// A beep must block the robot program for 200 to 400 ms.
		assertTrue(beep >= 200 && beep < 400, beep + " ms");
	}

	@Test
	void preferencesExportedAndImportedComeBack(@TempDir Path dir) {
		XPreferences.Write prefs = XPreferences.getWriteInstance();
		prefs.setAudioInputLevel(77);
		prefs.setSimBreaksEnabled(false);
		prefs.store();
		File file = dir.resolve("prefs.xml").toFile();
		XPreferences.exportToXML(file);

		// The reset must move the level away from 77; otherwise the import that follows would
		// prove nothing.
		sSessionAdapter.resetPreferences();
		assertNotEquals(77, XPreferences.getReadInstance().getAudioInputLevel());

		sSessionAdapter.importPreferences(file.getPath());
		assertEquals(77, XPreferences.getReadInstance().getAudioInputLevel());
		assertEquals(false, XPreferences.getReadInstance().getSimBreaksEnabled());
	}

	@Test
	void preferencesAreReadFromTheNodeTheyAreSavedTo() {
		// HIDDEN mode saves to the test node; the next start in that mode reads them from there
		XPreferences.Write prefs = XPreferences.getWriteInstance();
		prefs.setAudioInputLevel(63);
		prefs.store();
		// After flush, reset and turning on test mode, the value can only come from the stored
		// node.
		XPreferences.flush();
		XPreferences.reset();
		XPreferences.enableTestMode(true);
		assertEquals(63, XPreferences.getReadInstance().getAudioInputLevel());
	}

	@Test
	void preferencesFileOfAnotherVersionIsRefusedAndKeepsTheSettings(@TempDir Path dir) throws Exception {
		XPreferences.Write prefs = XPreferences.getWriteInstance();
		prefs.setAudioInputLevel(55);
		prefs.store();
		Path file = dir.resolve("prefs.xml");
		XPreferences.exportToXML(file.toFile());
		String xml = new String(Files.readAllBytes(file), "UTF-8");
		// The export must carry version 2. Rewriting it to 1 makes the import refuse the file, so
		// the level stays 55.
		assertTrue(xml.contains("key=\"version\" value=\"2\""), xml);
		Files.write(file, xml.replace("key=\"version\" value=\"2\"", "key=\"version\" value=\"1\"").getBytes("UTF-8"));

		sSessionAdapter.importPreferences(file.toString());
		assertEquals(55, XPreferences.getReadInstance().getAudioInputLevel());
	}
}
