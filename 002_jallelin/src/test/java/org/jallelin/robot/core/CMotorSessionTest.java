/*
 * Checks that a motion committed to a motor between initSession and startSession is kept and runs
 * once the session starts. It ends without a stall and near the requested 180 degrees.
 */
package org.jallelin.robot.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import java.time.Duration;

import org.jallelin.robot.defs.EMotorPort;
import org.junit.jupiter.api.Test;

class CMotorSessionTest {

	@Test
	void aMotionCommittedBeforeTheSessionStartsRunsFromTheStart() throws Exception {
		final XStandInFactory factory = XStandInFactory.install(); // its timer does not start at 0
		CSessionManager.initSession();
		final CMotor motor = CMotor.getMotor(EMotorPort.A);
		final CMotor.XTransaction xt = new CMotor.XTransaction(motor);
		xt.start();
		motor.setTargetSpeed(xt, 400f);
		motor.startRotationPosLimited(xt, 180f, true);
		// false does not wait, since nothing can move before the session starts.
		xt.commit(false);
		CSessionManager.startSession();
		assertTimeoutPreemptively(Duration.ofSeconds(5), xt::waitUntilMotionCompleted);
		assertFalse(motor.isStalled());
		assertEquals(180, factory.mMotors[0].mAngle, 15);
	}
}
