/*
 * Runs the adapter rules from BAdapterRulesTest against the EV3 adapter factory and adds two
 * checks only the EV3 side has. The first checks that frozen tacho counts hold still while the
 * motor runs, then move on once released. The second checks that the ultrasonic reading is capped
 * at 240 when nothing is in range.
 */
package org.jallelin.robot.ev3;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.jallelin.robot.adapter.BAdapterRulesTest;
import org.jallelin.robot.defs.EMotorPort;
import org.jallelin.robot.defs.ESensorPort;
import org.jallelin.robot.defs.ESensorType;
import org.jallelin.robot.defs.IMotorAdapter;
import org.junit.jupiter.api.Test;

/** The EV3 adapters' rules, on the EV3 device stand-in (stubs/ev3). */
class EV3AdapterTest extends BAdapterRulesTest {

	/**
	 * The EV3 factory is passed to the base class, where it is read as mFactory.
	 */
	EV3AdapterTest() {
		super(EV3Adapter.getAdapterFactory());
	}

	@Test
	void frozenTachoCountsStayUntilReleased() throws InterruptedException {
		final IMotorAdapter motor = mFactory.getMotorAdapter(EMotorPort.C);
		// The motor runs at full power, so the tacho count would grow during the sleep unless it
		// is frozen. The power is set back to 0 at the end, so the motor does not keep running.
		motor.setPower(100f);
		motor.freezeAllTachoCounts();
		final float frozen = motor.getTachoCount();
		Thread.sleep(100);
		assertEquals(frozen, motor.getTachoCount());
		motor.releaseAllTachoCounts();
		assertTrue(motor.getTachoCount() > frozen);
		motor.setPower(0f);
	}

	@Test
	void theUltrasonicRangeIsCappedAt240() {
		// nothing in range: the stand-in's sensor, like the brick's, reports an infinite distance
		assertEquals(240f, mFactory.getSensorAdapter(ESensorPort.S4, ESensorType.ULTRASONIC_SENSOR).getValue());
	}
}
