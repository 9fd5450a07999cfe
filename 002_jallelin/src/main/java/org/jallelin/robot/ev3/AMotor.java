/*
 * Drives one EV3 tacho motor per EMotorPort and caches a scaled tachometer count. All instances
 * share a freeze flag guarded by the AMotor class lock: while it is set, getTachoCount keeps
 * returning the values captured at the moment of freezing, so several motors read as one snapshot
 * until release.
 */
package org.jallelin.robot.ev3;

import lejos.hardware.ev3.LocalEV3;
import lejos.hardware.port.Port;
import lejos.hardware.port.TachoMotorPort;

import org.jallelin.robot.defs.D;
import org.jallelin.robot.defs.EMotorPort;
import org.jallelin.robot.defs.IMotorAdapter;

public class AMotor implements IMotorAdapter {
	
	private static AMotor[] sMotors = new AMotor[3];
	
	private static volatile boolean sTachoCountsAreFrozen = false;
	
	/**
	 * Creates the motor lazily on first request; the class lock makes concurrent callers for the
	 * same port receive the same instance.
	 */
	public static synchronized AMotor getMotor(final EMotorPort port) {
		final int index = port.ordinal();
		if (null == sMotors[index]) {
			sMotors[index] = new AMotor(port);
		}
		return sMotors[port.ordinal()];
	}
	
	private static synchronized void freezeTachoCounts() {
		if (!sTachoCountsAreFrozen) {
			sTachoCountsAreFrozen = true;
			AMotor motor = null;
			for (int i=0; i<D.MOTOR_PORT_NUMBER; i++) {
				motor = sMotors[i];
				if (null != motor) {
					motor.mTachoCount = motor.mTachoCountCorrectionFactor * motor.mMotorPort.getTachoCount();
				}
			}
		}
	}
	
	private static synchronized void releaseTachoCounts() {
		sTachoCountsAreFrozen = false;
	}
	
	protected TachoMotorPort mMotorPort;
	
	private volatile float mTachoCount;
	private volatile float mTachoCountCorrectionFactor;
	
	private AMotor(final EMotorPort motorPort) {
		final Port port = LocalEV3.get().getPort(motorPort.name());
		mMotorPort = (TachoMotorPort)port.open(TachoMotorPort.class);
		// Counting starts from zero at creation, and the motor floats until startControl switches
		// it to brake mode.
		mMotorPort.resetTachoCount();
		mMotorPort.setPWMMode(TachoMotorPort.PWM_FLOAT);
		mTachoCount = mMotorPort.getTachoCount();
		mTachoCountCorrectionFactor = 1.0f;
	}
	
	private void updateTachoCount() {
		synchronized(AMotor.class) {
			if (!sTachoCountsAreFrozen) {
				mTachoCount = mTachoCountCorrectionFactor * mMotorPort.getTachoCount();
			}
		}
	}
	
	@Override
	public float getMaxSpeed() {
		// Scales the battery voltage by 100, so 8.0 V gives 800.
		return LocalEV3.get().getPower().getVoltage() * 100.0f;
	}
	
	@Override
	public void startControl() {
		mMotorPort.setPWMMode(TachoMotorPort.PWM_BRAKE);
	}
	
	@Override
	public void setToFloatMode() {
		mMotorPort.controlMotor(0, TachoMotorPort.FLOAT);
	}
	
	@Override
	public float[] getPIDParameters() {
		return new float[] { 4.0f, 0.04f, 10.0f, 2.0f, 0.02f, 8.0f };
	}
	
	@Override
	public void setPower(final float power) {
		final int currPower = Math.round(power);
		// Power is rounded to the nearest integer, and zero selects STOP rather than FORWARD: 0.4
		// rounds to 0 and stops, while 37.6 drives at 38.
		mMotorPort.controlMotor(currPower, (0 == currPower) ? TachoMotorPort.STOP : TachoMotorPort.FORWARD);
	}

	@Override
	public float getTachoCount() {
		updateTachoCount();
		return mTachoCount;
	}

	@Override
	public void setTachoCountCorrectionFactor(final float factor) {
		// The factor is clamped to 0.9 to 1.1: 0.8 becomes 0.9, 1.05 stays, and 1.2 becomes 1.1.
		mTachoCountCorrectionFactor = (factor<0.9f) ? 0.9f : (factor>1.1f) ? 1.1f : factor;
	}
	
	@Override
	public void freezeAllTachoCounts() {
		freezeTachoCounts();
	}
	
	@Override
	public void releaseAllTachoCounts() {
		releaseTachoCounts();
	}
	
	@Override
	public void commitAllPowerData() {
	}
}
