/*
 * Drives motor ports A, B and C through low-level leJOS MotorPort calls, creating all three
 * adapters together on first request and returning the same instance per port afterwards. Power is
 * rounded and sent with a stop or forward mode, and tacho counts are scaled by a clamped
 * correction factor.
 */
package org.jallelin.robot.nxt;

import lejos.nxt.Battery;
import lejos.nxt.MotorPort;

import org.jallelin.robot.defs.EMotorPort;
import org.jallelin.robot.defs.IMotorAdapter;

public class AMotor implements IMotorAdapter {
	
	private static AMotor[] sMotors = null;
	
	private MotorPort mMotorPort;
	
	private volatile float mTachoCountCorrectionFactor;
	
	/**
	 * Synchronized so concurrent first calls build the array only once; port ordinals 0, 1 and 2
	 * map to A, B and C.
	 */
	public static synchronized AMotor getMotor(final EMotorPort port) {
		// no motors initialized yet ?
		if (null == sMotors) {
			// Create the three possible motors
			sMotors = new AMotor[] {
					new AMotor(MotorPort.A),
					new AMotor(MotorPort.B),
					new AMotor(MotorPort.C)
			};
		}
		return sMotors[port.ordinal()];
	}
	
	private AMotor(final MotorPort port) {
		mMotorPort = port;
		
		mTachoCountCorrectionFactor = 1.0f;
	}
	
	@Override
	public float getMaxSpeed() {
		// Maximum speed is 100 per volt of battery, so 8.0 V gives 800.
		return Battery.getVoltage() * 100;
	}

	@Override
	public void startControl() {
		// PWM mode 1: brake
		mMotorPort.setPWMMode(1);
	}

	@Override
	public void setToFloatMode() {
		// mode 4: float
		mMotorPort.controlMotor(0, 4);
	}

	@Override
	public void setPower(final float power) {
		// A power of 0.4 rounds to 0 and selects stop mode 3; 0.6 rounds to 1 and drives in mode
		// 1.
		final int intPower = Math.round(power);
		// mode 3: stop, mode 1: forward
		mMotorPort.controlMotor(intPower, 0 == intPower ? 3 : 1);
	}

	@Override
	public float getTachoCount() {
		// return tacho count, corrected by a factor
		return mTachoCountCorrectionFactor * mMotorPort.getTachoCount();
	}

	@Override
	public float[] getPIDParameters() {
		return new float[] {
				6.0f, // P straight
				0.04f, // I
				22.0f, // D
				
				2.0f, // P turn
				0.04f, // I
				8.0f, // D
		};
	}
	
	@Override
	public void setTachoCountCorrectionFactor(final float factor) {
		// Clamped to the range 0.9 to 1.1, so 1.25 becomes 1.1 and 0.5 becomes 0.9.
		mTachoCountCorrectionFactor =
			(factor < 0.9f) ?
				0.9f :
					(factor > 1.1f) ?
						1.1f :
							factor;
	}
	
	@Override
	public void freezeAllTachoCounts() {
		/* empty */
	}

	@Override
	public void releaseAllTachoCounts() {
		/* empty */
	}

	@Override
	public void commitAllPowerData() {
		/* empty */
	}
}
