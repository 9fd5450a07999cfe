package org.jallelin.robot.defs;

/**
 * This adapter interface has to be implemented in order to build a robot
 * system adapter for a motor. It holds the functionality necessary to
 * fulfill the interface {@link org.jallelin.robot.en.IMotor}.
 *
 */
public interface IMotorAdapter {
	/**
	 * Returns the maximum possible motor speed
	 *
	 * @return Returns the maximum possible motor speed (float)
	 */
	public float getMaxSpeed();

	/**
	 * Initializes a motor for work
	 */
	public void startControl();

	/**
	 * Setting the motor into float mode
	 */
	public void setToFloatMode();

	/**
	 * Sets the power of the motor.
	 *
	 *  @param value: (float) the power to be applied to the motor
	 */
	public void setPower(float value);

	/**
	 * Retrieving the current TachoCount.
	 *
	 * @return: Returns the current TachoCount of the motor (float)
	 */
	public float getTachoCount();

	/**
	 * Reading the PID parameters
	 *
	 * @return: array with the PID parameters
	 */
	public float[] getPIDParameters();

	/**
	 * Setting of the correction factor for a motor
	 *
	 * @param factor: the correction value
	 */
	public void setTachoCountCorrectionFactor (float factor);

	/**
	 * Freeze the current TachoCounts of all known motors. Following calls
	 * to {@link #getTachoCount()} will report these frozen values until
	 * {@link #releaseAllTachoCounts()} is called
	 */
	public void freezeAllTachoCounts();

	/**
	 * Release the previously frozen TachoCounts of all known motors.
	 * Following calls to {@link #getTachoCount()} will report the actual
	 * values again until next call to {@link #freezeAllTachoCounts()}.
	 */
	public void releaseAllTachoCounts();

	/**
	 * Commits all power data of all known motors (see for instance
	 * {@link #setPower(float)}).
	 */
	public void commitAllPowerData();
}
