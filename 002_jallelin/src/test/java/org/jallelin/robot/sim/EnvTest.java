/*
 * Setting an RMI port and the robot context must make Env report the robot as master in its own
 * process.
 */
package org.jallelin.robot.sim;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class EnvTest {

	@Test
	void robotStartedFirstWithAPortRunsTheSimulatorInItsOwnProcess() {
		System.setProperty("org.jallelin.rmi.port", "0");
		EnvInit.CONTEXT = EContext.ROBOT;
		assertTrue(Env.ROBOT_IS_MASTER);
		assertTrue(Env.ROBOT_RUNS_IN_SEPARATE_PROCESS, "SIMAdapter would not start the simulator's JVM");
	}
}
