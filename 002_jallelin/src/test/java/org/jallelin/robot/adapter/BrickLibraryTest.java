package org.jallelin.robot.adapter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/**
 * A robot program built against a brick library (target/jallelin-nxt.jar, jallelin-ev3.jar, made
 * before the tests) runs to its end in its own JVM on that brick's stand-in: XAdapter takes the
 * brick's adapters, and the motors turn as far as the program asked, also at once after a stall.
 */
class BrickLibraryTest {

	static final String PROGRAM = String.join("\n",
			"import org.jallelin.robot.en.*;",
			"public class Trial extends XRobot {",
			"  public static void main(String[] args) {",
			"    IMotor motor = objectFactory.createMotor(EMotorPort.A);",
			"    IPilot pilot = objectFactory.createPilot(EMotorPort.B, EMotorPort.C);",
			"    IDisplay display = objectFactory.createDisplay();",
			"    ISpeaker speaker = objectFactory.createSpeaker();",
			"    ITouchSensor touch = objectFactory.createTouchSensor(ESensorPort.S1);",
			"    motor.rotateByAngle(360, WAIT);",
			"    pilot.moveStraight(10, WAIT);",
			"    display.write(touch.isPressed() ? \"pressed\" : \"free\", 0, 0);",
			"    display.refresh();",
			"    speaker.playBeep();",
			"    float turned = motor.getPosition();",
			"    motor.setCorrectionFactor(0.9f);",
			"    motor.setTargetSpeedToMax();",
			"    motor.rotate(FORWARD);",
			"    while (!motor.isStalled()) { }",
			"    float stalledAt = motor.getPosition();",
			"    motor.stopRotation(WAIT);",
			"    motor.setTargetSpeed(360);",
			"    motor.rotateByAngle(90, WAIT);",
			"    System.out.println(turned + \" \" + pilot.getTachoCount() + \" \" + (motor.getPosition() - stalledAt));",
			"  }",
			"}");

	@ParameterizedTest
	@CsvSource({ "nxt, lejos.nxt.MotorPort", "ev3, lejos.hardware.ev3.LocalEV3" })
	void aRobotProgramRunsOnTheBrickLibraryWithItsStandIn(String brick, String standInClass, @TempDir Path dir) throws Exception {
		final String library = new File("target/jallelin-" + brick + ".jar").getAbsolutePath();
		final String standIn = new File(Class.forName(standInClass).getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
		Files.writeString(dir.resolve("Trial.java"), PROGRAM);
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null,
				"-cp", library, "-d", dir.toString(), dir.resolve("Trial.java").toString()));

		final Process robot = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", String.join(File.pathSeparator, library, standIn, dir.toString()), "Trial")
				.redirectErrorStream(true).start();
		assertTrue(robot.waitFor(60, TimeUnit.SECONDS));
		final String out = new String(robot.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertEquals(0, robot.exitValue(), out);
		assertTrue(out.contains("LCD|free "), out);
		final String[] last = out.trim().substring(out.trim().lastIndexOf('\n') + 1).split(" ");
		assertEquals(360f, Float.parseFloat(last[0]), 5f, out);
		assertEquals(10f, Float.parseFloat(last[1]), 0.5f, out);
		// Stopped at once after the stall, where it stood (behind its plan, by less than a turn),
		// then turned 90 from there.
		assertTrue(Float.parseFloat(last[2]) > -270f && Float.parseFloat(last[2]) <= 90f, out);
	}
}
