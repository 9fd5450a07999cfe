package org.jallelin.robot.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.jallelin.robot.defs.EMotorPort;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class CMotorTest {

	static XStandInFactory sFactory;

	@BeforeAll
	static void startSession() throws Exception {
		sFactory = XStandInFactory.install();
		CSessionManager.initSession();
		CSessionManager.startSession();
	}

	@Test
	void targetSpeedAndAccelerationAreClampedByMagnitude() {
		final CMotor motor = CMotor.getMotor(EMotorPort.B);
		final CMotor.XTransaction xt = new CMotor.XTransaction(motor);
		xt.start();
		// Trace: -50 gives 50, 1e6 gives the motor's top speed and 0 gives V_MIN; acceleration
		// behaves the same way with A_MIN and its maximum.
		motor.setTargetSpeed(xt, -50f);
		assertEquals(50f, motor.getTargetSpeed());
		motor.setTargetSpeed(xt, 1e6f);
		assertEquals(motor.getMaxSpeed(), motor.getTargetSpeed());
		motor.setTargetSpeed(xt, 0f);
		assertEquals(CMotor.V_MIN, motor.getTargetSpeed());
		motor.setTargetAcceleration(xt, -1e9f);
		assertEquals(motor.getMaxAcceleration(), motor.getTargetAcceleration());
		motor.setTargetAcceleration(xt, 0f);
		assertEquals(CMotor.A_MIN, motor.getTargetAcceleration());
		// The transaction is closed without waiting, because no motion was started.
		xt.commit(false);
	}

	@Test
	void aRotationByAnAngleAndToAPositionEndThere() {
		final CMotor motor = CMotor.getMotor(EMotorPort.B);
		final CMotor.XTransaction xt = new CMotor.XTransaction(motor);
		xt.start();
		motor.setTargetSpeed(xt, 400f);
		motor.setTargetAcceleration(xt, 2000f);
		motor.resetPosition();
		final double start = sFactory.mMotors[1].mAngle;
		// true means a relative turn of 180 degrees; commit(true) waits until the motion ends.
		motor.startRotationPosLimited(xt, 180f, true);
		xt.commit(true);
		assertEquals(180, sFactory.mMotors[1].mAngle - start, 5);
		xt.start();
		// false means the absolute position 90, so the motor turns back 90 degrees from 180.
		motor.startRotationPosLimited(xt, 90f, false);
		xt.commit(true);
		assertEquals(90, sFactory.mMotors[1].mAngle - start, 5);
		assertEquals(90f, motor.getPosition(), 0.5f);
	}

	@Test
	void aTimedRotationEndsInTime() {
		final CMotor motor = CMotor.getMotor(EMotorPort.C);
		final CMotor.XTransaction xt = new CMotor.XTransaction(motor);
		xt.start();
		motor.setTargetSpeed(xt, 400f);
		// Runs for 400 ms at 400 degrees per second.
		motor.startRotationTimeLimited(xt, 400f, true);
		final long t0 = sFactory.currentTimeMillis();
		xt.commit(true);
		// Up to 60 ms off is allowed for ramping and the control loop.
		assertEquals(400, sFactory.currentTimeMillis() - t0, 60);
		assertFalse(motor.isMoving());
		// At least 90 degrees turned shows the motor ran for most of the time.
		assertTrue(sFactory.mMotors[2].mAngle > 90);
	}

	@Test
	void aStalledMotorGoesToFloat() throws InterruptedException {
		final CMotor motor = CMotor.getMotor(EMotorPort.A);
		final CMotor.XTransaction xt = new CMotor.XTransaction(motor);
		sFactory.mMotors[0].mBlocked = true;
		xt.start();
		motor.startRotationUnlimited(xt, true);
		xt.commit(false);
		// After one second the stall is not yet reported.
		Thread.sleep(1000);
		assertFalse(motor.isStalled());
		for (int i = 0; i < 300 && (!motor.isStalled() || 0 != sFactory.mMotors[0].mPower); ++i) {
			Thread.sleep(10);
		}
		assertTrue(motor.isStalled());
		assertEquals(0, sFactory.mMotors[0].mPower);
	}
}
