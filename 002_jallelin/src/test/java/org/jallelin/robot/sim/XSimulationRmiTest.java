/*
 * Starts the simulator with an RMI port set, so the robot program runs in a second JVM. Two cases
 * are covered: a robot that drives and ends, and a robot JVM that cannot start. The system
 * properties set here stay for the rest of this JVM.
 */
package org.jallelin.robot.sim;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Path;
import java.util.StringJoiner;

import org.jallelin.robot.defs.ESimulationMode;
import org.junit.jupiter.api.Test;

/**
 * The simulator started with an RMI port runs the robot program in a second JVM, which talks to
 * it over RMI (XSimulationServer / XSimulationProxy).
 */
class XSimulationRmiTest {

	@Test
	void robotProgramRunsInASecondJvm() throws Exception {
		// A relative -d folder, which the second JVM must resolve as well.
		String dir = XSimulationMainTest.compileRobot("sim-rmi-robot"); // a relative -d folder
		// the simulator's class path as `java -jar 002_jallelin/target/jallelin-sim.jar` gives it: relative
		Path here = Path.of("").toAbsolutePath();
		// Turns every class path entry into a path relative to the working folder, skipping empty
		// ones, as `java -jar` would give it.
		StringJoiner classPath = new StringJoiner(File.pathSeparator);
		for (String entry : System.getProperty("java.class.path").split(File.pathSeparator))
			if (!entry.isEmpty())
				classPath.add(here.relativize(Path.of(entry).toAbsolutePath()).toString());
		System.setProperty("java.class.path", classPath.toString());
		// Port 0 picks a free port. The socket is closed again before the simulator binds to it.
		try (ServerSocket socket = new ServerSocket(0)) {
			System.setProperty("org.jallelin.rmi.port", String.valueOf(socket.getLocalPort()));
		}
		try {
			XSimulation.setMode(ESimulationMode.HIDDEN);
			XSimulation.main(new String[] { "-d", dir, "SideRobot" });
			XSession session = XSimulation.getSimulation().mSession;
			XRobot.XDynamicData start = session.getRobot().getDynamicData();
			session.init();
			session.start();
			assertTrue(XSimulationMainTest.sessionEnds(session, 30000), "the robot's JVM has not ended");
			assertEquals(20, XSimulationMainTest.distance(start, session.getRobot().getDynamicData()), 1);
		} finally {
			// Child processes are killed, so a robot JVM that hangs does not outlive the test.
			ProcessHandle.current().children().forEach(ProcessHandle::destroyForcibly);
		}
	}

	@Test
	void robotProcessThatCannotStartEndsTheSession() throws Exception {
		// Keeps a port set by the other test, otherwise picks a free one.
		if (null == System.getProperty("org.jallelin.rmi.port"))
			try (ServerSocket socket = new ServerSocket(0)) {
				System.setProperty("org.jallelin.rmi.port", String.valueOf(socket.getLocalPort()));
			}
		XSimulation.setMode(ESimulationMode.HIDDEN);
		// The folder does not exist, so the robot JVM cannot start, and the session must end
		// within 5 s.
		XSession session = XSimulationModel.getNewRobotSession("SideRobot", "target/no-such-folder");
		session.init();
		session.start();
		assertTrue(XSimulationMainTest.sessionEnds(session, 5000), "the session waits for a robot JVM that never started");
	}
}
