/*
 * Calls XSimulation.main as the command line would, in HIDDEN mode. It checks the usage output,
 * that a robot class is run from a -d folder that is not on the class path, that every message is
 * translated, and that a session whose robot class is missing ends. Tests run in a fixed order:
 * the third expects German texts, which the second switches on with -l de. compileRobot,
 * sessionEnds and distance are shared with the hidden and RMI tests.
 */
package org.jallelin.robot.sim;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.tools.ToolProvider;

import org.jallelin.robot.defs.ESimulationMode;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The simulator's command line (java -jar jallelin-sim.jar ... -d dir class) in HIDDEN mode: the
 * robot class comes from the -d folder, which is not on the class path.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class XSimulationMainTest {

	/** Compiles a robot program that drives 20 forward into target/<dir> and returns that folder. */
	static String compileRobot(String dir) throws Exception {
		// The robot's source and class go to target/<dir>, not to test-classes, so only the -d
		// folder can supply SideRobot.
		Path folder = Path.of("target", dir);
		Files.createDirectories(folder);
		Path source = folder.resolve("SideRobot.java");
		Files.writeString(source, "import org.jallelin.robot.en.*;\n"
				+ "public class SideRobot extends XRobot {\n"
				+ "  public static void main(String[] args) {\n"
				+ "    objectFactory.createPilot(EMotorPort.B, EMotorPort.C).moveStraight(20, WAIT);\n"
				+ "  }\n}\n");
		// The test class path lets the source see the English facade, and the compiler returns 0
		// on success.
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null,
				"-cp", System.getProperty("java.class.path"), "-d", folder.toString(), source.toString()));
		return folder.toString();
	}

	/** Waits for the session's thread, which ends once the robot program has ended. */
	static boolean sessionEnds(XSession session, long millis) throws InterruptedException {
		// The session's thread is found by its name, which carries the session's ID.
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t.getName().equals("XSession.Session#" + session.getID())) {
				t.join(millis);
				return !t.isAlive();
			}
		// If no such thread exists, the session is taken as already ended.
		return true;
	}

	static double distance(XRobot.XDynamicData a, XRobot.XDynamicData b) {
		// The straight-line distance between the two robot positions.
		return Math.hypot(a.getRobotX() - b.getRobotX(), a.getRobotY() - b.getRobotY());
	}

	@Test
	@Order(1)
	void usageAndWrongCallsPrintTheUsage() {
		// Both streams are restored in finally, so a failure cannot leave them redirected.
		PrintStream out = System.out, err = System.err;
		ByteArrayOutputStream bout = new ByteArrayOutputStream(), berr = new ByteArrayOutputStream();
		System.setOut(new PrintStream(bout, true));
		System.setErr(new PrintStream(berr, true));
		try {
			// -h prints the usage to stdout. Each of the three wrong calls prints an error line
			// and then the usage to stderr.
			XSimulation.main(new String[] { "-h" });
			XSimulation.main(new String[] { "SideRobot" }); // no -d
			XSimulation.main(new String[] { "-d", "x", "SideRobot", "-l", "de" }); // class not last
			XSimulation.main(new String[] { "-c", "CH", "-d", "x", "SideRobot" }); // -c without -l
		} finally {
			System.setOut(out);
			System.setErr(err);
		}
		assertTrue(bout.toString().startsWith("Usage: java -jar jallelin-sim.jar"), bout.toString());
		String[] lines = berr.toString().split("\\R");
		// Three wrong calls at two lines each make 6 lines: errors on even indexes and the usage
		// on odd ones.
		assertEquals(6, lines.length, berr.toString());
		for (int i = 0; i < 6; i += 2) {
			assertTrue(lines[i].endsWith("Invalid call to main method"), lines[i]);
			assertTrue(lines[i + 1].startsWith("Usage:"), lines[i + 1]);
		}
	}

	@Test
	@Order(2)
	void robotClassFromTheDFolderRuns() throws Exception {
		String dir = compileRobot("sim-main-robot");
		// Proves the class is not on the class path, so it can only load from -d.
		assertFalse(new File("target/test-classes/SideRobot.class").exists());
		XSimulation.setMode(ESimulationMode.HIDDEN);
		XSimulation.main(new String[] { "-l", "de", "-d", dir, "SideRobot" });
		XSession session = XSimulation.getSimulation().mSession;
		XRobot.XDynamicData start = session.getRobot().getDynamicData();
		// init must run before start; the session's thread then runs the robot until it ends.
		session.init();
		session.start();
		assertTrue(sessionEnds(session, 20000));
		// The compiled robot drives 20 forward.
		assertEquals(20, distance(start, session.getRobot().getDynamicData()), 1);
	}

	@Test
	@Order(3)
	void everyMessageHasAGermanAndAnEnglishText() throws IllegalAccessException {
		// Every non-final String in XMsg must be a loaded text, not a key such as a.b.
		for (Field field : XMsg.class.getDeclaredFields())
			if (field.getType() == String.class && !Modifier.isFinal(field.getModifiers()))
				assertFalse(((String) field.get(null)).matches("[a-z]+(\\.[a-z]+)+"), field.getName());
		String base = "resources/properties/jallelin-sim-messages";
		ResourceBundle de = ResourceBundle.getBundle(base, Locale.GERMAN);
		assertEquals(de.keySet(), ResourceBundle.getBundle(base, Locale.ENGLISH).keySet());
		// Because the previous test ran main with -l de, XMsg holds the German texts.
		assertEquals(de.getString("button.cancel"), XMsg.CANCEL); // -l de
	}

	@Test
	@Order(4)
	void wrongClassNameEndsTheSession() throws Exception {
		// The folder exists but holds no NoSuchRobot, so the session must end within 5 s instead
		// of waiting.
		XSession session = XSimulationModel.getNewRobotSession("NoSuchRobot", compileRobot("sim-main-robot"));
		session.init();
		session.start();
		assertTrue(sessionEnds(session, 5000), "the session waits for a robot that never ran");
	}
}
