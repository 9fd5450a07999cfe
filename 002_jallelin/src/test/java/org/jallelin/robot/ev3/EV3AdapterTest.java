package org.jallelin.robot.ev3;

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

/** The EV3 adapters' rules, on the EV3 device stand-in (stubs/ev3). */
class EV3AdapterTest {

	static final IAdapterFactory sFactory = EV3Adapter.getAdapterFactory();

	@Test
	void theTachoCorrectionFactorIsClampedToATenthEitherWay() throws InterruptedException {
		final IMotorAdapter motor = sFactory.getMotorAdapter(EMotorPort.A);
		motor.setPower(100f);
		Thread.sleep(50);
		motor.setPower(0f);
		final float count = motor.getTachoCount();
		assertTrue(count > 0);
		motor.setTachoCountCorrectionFactor(1.3f);
		assertEquals(1.1f * count, motor.getTachoCount(), 1e-3f);
		motor.setTachoCountCorrectionFactor(0.5f);
		assertEquals(0.9f * count, motor.getTachoCount(), 1e-3f);
		motor.setTachoCountCorrectionFactor(1.05f);
		assertEquals(1.05f * count, motor.getTachoCount(), 1e-3f);
	}

	@Test
	void aPowerThatRoundsToZeroStopsTheMotor() throws InterruptedException {
		final IMotorAdapter motor = sFactory.getMotorAdapter(EMotorPort.B);
		motor.setPower(0.4f);
		final float still = motor.getTachoCount();
		Thread.sleep(300);
		assertEquals(still, motor.getTachoCount());
		motor.setPower(-0.6f); // rounds to -1: turns backwards, slowly
		Thread.sleep(300);
		motor.setPower(0.4f);
		assertTrue(motor.getTachoCount() < still);
	}

	@Test
	void theButtonsAreTouchSensorsOnThePortIdsAfterTheSensorPorts() {
		final Set<Integer> ids = new HashSet<>();
		for (EButtonType type : EButtonType.values()) {
			final ISensorAdapter button = sFactory.getButtonAdapter(type);
			assertEquals(ESensorType.TOUCH_SENSOR, button.getType());
			assertEquals(0f, button.getValue());
			ids.add(button.getPortID());
		}
		// 4-7
		for (int id = D.SENSOR_PORT_NUMBER; id < D.TOTAL_SENSOR_NUMBER; id++) {
			assertTrue(ids.remove(id));
		}
		assertTrue(ids.isEmpty());
	}

	@Test
	void eachSupportedTypeGetsItsAdapterOnItsPortAndOthersTheInvalidOne() {
		final ESensorType[] types = { ESensorType.TOUCH_SENSOR, ESensorType.SOUND_SENSOR,
				ESensorType.LIGHT_SENSOR, ESensorType.ULTRASONIC_SENSOR };
		for (ESensorPort port : ESensorPort.values()) {
			final ISensorAdapter sensor = sFactory.getSensorAdapter(port, types[port.ordinal()]);
			assertEquals(types[port.ordinal()], sensor.getType());
			assertEquals(port.ordinal(), sensor.getPortID());
			assertEquals(ESensorType.LIGHT_SENSOR == sensor.getType(), sensor.hasLight());
			assertEquals(ESensorType.ULTRASONIC_SENSOR == sensor.getType() ? 10 : 1,
					sensor.getUpdatePeriodProlongationFactor());
		}
		final ISensorAdapter invalid = sFactory.getSensorAdapter(ESensorPort.S1, ESensorType.INVALID_SENSOR);
		assertSame(sFactory.getInvalidSensorAdapter(), invalid);
		assertEquals(-1, invalid.getPortID());
		assertEquals(-1f, invalid.getValue());
	}

	@Test
	void frozenTachoCountsStayUntilReleased() throws InterruptedException {
		final IMotorAdapter motor = sFactory.getMotorAdapter(EMotorPort.C);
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
		assertEquals(240f, sFactory.getSensorAdapter(ESensorPort.S4, ESensorType.ULTRASONIC_SENSOR).getValue());
	}
}
