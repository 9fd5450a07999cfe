package org.jallelin.robot.core;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.jallelin.robot.defs.EMotorPort;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class CPilotTest {

	static XStandInFactory sFactory;

	@BeforeAll
	static void startSession() throws Exception {
		sFactory = XStandInFactory.install();
		CSessionManager.initSession(); // makes the default pilot on B and C
		CSessionManager.startSession();
	}

	@Test
	void aPilotOnAAndCDrivesBothWheelsByTheDistance() {
		// The degrees below come from this pilot's own wheel diameter.
		final CPilot pilot = CPilot.getPilotSingleton(EMotorPort.A, EMotorPort.C);
		final double a = sFactory.mMotors[0].mAngle, c = sFactory.mMotors[2].mAngle;
		pilot.moveStraight(10f, true);
		// Wheel degrees are the distance divided by the wheel's circumference, times 360.
		final double degrees = 10 * 360 / (Math.PI * pilot.getWheelDiameter());
		assertEquals(degrees, sFactory.mMotors[0].mAngle - a, 5);
		assertEquals(degrees, sFactory.mMotors[2].mAngle - c, 5);
		assertEquals(10f, pilot.getTachoCount(), 0.1f);
	}

	@Test
	void rotateByAngleTurnsTheWheelsApartByTheAngle() {
		// Both tests use the ports A and C, so this call asks for the A and C pilot again and
		// passes it the sizes 5 and 10.
		final CPilot pilot = CPilot.getPilotSingleton(EMotorPort.A, EMotorPort.C, 5f, 10f);
		final double a = sFactory.mMotors[0].mAngle, c = sFactory.mMotors[2].mAngle;
		pilot.rotateByAngle(90f, true);
		// turning in place by 90 degrees, each wheel runs a quarter of the turn circle
		final double wheelDegrees = 0.25 * Math.PI * pilot.getTrackWidth() * 360 / (Math.PI * pilot.getWheelDiameter());
		// Motor A runs backwards and motor C forwards by the same angle, so the robot turns on the
		// spot.
		assertEquals(-wheelDegrees, sFactory.mMotors[0].mAngle - a, 5);
		assertEquals(wheelDegrees, sFactory.mMotors[2].mAngle - c, 5);
		assertEquals(90f, pilot.getOrientation(), 0.5f);
	}
}
