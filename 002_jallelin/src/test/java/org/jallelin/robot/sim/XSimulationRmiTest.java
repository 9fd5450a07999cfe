package org.jallelin.robot.sim;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;

import org.jallelin.robot.defs.ESimulationMode;
import org.junit.jupiter.api.Test;

/**
 * The simulator started with an RMI port runs the robot program in a second JVM, which talks to
 * it over RMI (XSimulationServer / XSimulationProxy).
 */
class XSimulationRmiTest {

	@Test
	void robotProgramRunsInASecondJvm() throws Exception {
		String dir = XSimulationMainTest.compileRobot("sim-rmi-robot"); // a relative -d folder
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
			ProcessHandle.current().children().forEach(ProcessHandle::destroyForcibly);
		}
	}
}
