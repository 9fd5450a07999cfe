/*
 * Holds the adapter rules that both bricks must keep, run against whatever factory a subclass
 * passes in. The tests check how tacho correction factors are clamped, that a power rounding to
 * zero stops a motor, that the buttons are touch sensors on ids 4 to 7, and that each sensor type
 * gets the right adapter on its port. Motors A and B are driven for real time, so the tests wait
 * with Thread.sleep.
 */
package org.jallelin.robot.adapter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.jallelin.robot.defs.D;
import org.jallelin.robot.defs.EButtonType;
import org.jallelin.robot.defs.EMotorPort;
import org.jallelin.robot.defs.ESensorPort;
import org.jallelin.robot.defs.ESensorType;
import org.jallelin.robot.defs.IAdapterFactory;
import org.jallelin.robot.defs.IMotorAdapter;
import org.jallelin.robot.defs.ISensorAdapter;
import org.junit.jupiter.api.Test;

/** The rules that the NXT and the EV3 adapters share; a subclass hands in its brick's factory. */
public abstract class BAdapterRulesTest {

	/**
	 * Every test takes its adapters from this factory, so each subclass tests only its own brick.
	 */
	protected final IAdapterFactory mFactory;

	protected BAdapterRulesTest(final IAdapterFactory factory) {
		mFactory = factory;
	}

	@Test
	public void theTachoCorrectionFactorIsClampedToATenthEitherWay() throws InterruptedException {
		final IMotorAdapter motor = mFactory.getMotorAdapter(EMotorPort.A);
		motor.setPower(100f);
		// A short run at full power gives a tacho count above zero to scale.
		Thread.sleep(50);
		motor.setPower(0f);
		final float count = motor.getTachoCount();
		assertTrue(count > 0);
		// Trace: 1.3 is cut to 1.1 and 0.5 is raised to 0.9, while 1.05 lies inside the band and
		// passes unchanged.
		motor.setTachoCountCorrectionFactor(1.3f);
		assertEquals(1.1f * count, motor.getTachoCount(), 1e-3f);
		motor.setTachoCountCorrectionFactor(0.5f);
		assertEquals(0.9f * count, motor.getTachoCount(), 1e-3f);
		motor.setTachoCountCorrectionFactor(1.05f);
		assertEquals(1.05f * count, motor.getTachoCount(), 1e-3f);
	}

	@Test
	public void aPowerThatRoundsToZeroStopsTheMotor() throws InterruptedException {
		final IMotorAdapter motor = mFactory.getMotorAdapter(EMotorPort.B);
		// 0.4 rounds to 0, so the motor stays where it is and the count does not move.
		motor.setPower(0.4f);
		final float still = motor.getTachoCount();
		Thread.sleep(300);
		assertEquals(still, motor.getTachoCount());
		// The count at this point is the reference for the backward run.
		motor.setPower(-0.6f); // rounds to -1: turns backwards, slowly
		Thread.sleep(300);
		// Setting 0.4 again stops the motor; the count is now below the reference because the run
		// went backwards.
		motor.setPower(0.4f);
		assertTrue(motor.getTachoCount() < still);
	}

	@Test
	public void theButtonsAreTouchSensorsOnThePortIdsAfterTheSensorPorts() {
		// A set would merge two buttons on one id, and the loop below would then find an id
		// missing.
		final Set<Integer> ids = new HashSet<>();
		for (EButtonType type : EButtonType.values()) {
			final ISensorAdapter button = mFactory.getButtonAdapter(type);
			assertEquals(ESensorType.TOUCH_SENSOR, button.getType());
			assertEquals(0f, button.getValue());
			ids.add(button.getPortID());
		}
		// 4-7
		for (int id = D.SENSOR_PORT_NUMBER; id < D.TOTAL_SENSOR_NUMBER; id++) {
			// Each id from SENSOR_PORT_NUMBER up to TOTAL_SENSOR_NUMBER must have been used
			// exactly once.
			assertTrue(ids.remove(id));
		}
		// No button may lie outside that range.
		assertTrue(ids.isEmpty());
	}

	@Test
	public void eachSupportedTypeGetsItsAdapterOnItsPortAndOthersTheInvalidOne() {
		// The array is indexed by port ordinal, so port S1 gets a touch sensor and port S4 an
		// ultrasonic one.
		final ESensorType[] types = { ESensorType.TOUCH_SENSOR, ESensorType.SOUND_SENSOR,
				ESensorType.LIGHT_SENSOR, ESensorType.ULTRASONIC_SENSOR };
		for (ESensorPort port : ESensorPort.values()) {
			final ISensorAdapter sensor = mFactory.getSensorAdapter(port, types[port.ordinal()]);
			assertEquals(types[port.ordinal()], sensor.getType());
			assertEquals(port.ordinal(), sensor.getPortID());
			assertEquals(ESensorType.LIGHT_SENSOR == sensor.getType(), sensor.hasLight());
			// Only the ultrasonic sensor lengthens its update period, by a factor of 10; every
			// other type keeps 1.
			assertEquals(ESensorType.ULTRASONIC_SENSOR == sensor.getType() ? 10 : 1,
					sensor.getUpdatePeriodProlongationFactor());
		}
		final ISensorAdapter invalid = mFactory.getSensorAdapter(ESensorPort.S1, ESensorType.INVALID_SENSOR);
		// INVALID_SENSOR always gets the factory's one shared invalid adapter, whatever the port.
		assertSame(mFactory.getInvalidSensorAdapter(), invalid);
		// The invalid adapter reports -1 both as its port and as its value.
		assertEquals(-1, invalid.getPortID());
		assertEquals(-1f, invalid.getValue());
	}
}
