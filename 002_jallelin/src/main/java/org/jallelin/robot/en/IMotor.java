package org.jallelin.robot.en;

/**
 * This interface specifies the necessary methods to control a motor.
 * 
 *
 */
public interface IMotor {

	/**
	 * Set the correction factor of the motor.
	 * 
	 * @param correctionFactor
	 *            The correction factor
	 */
	public void setCorrectionFactor(float correctionFactor);

	/**
	 * Returns the accumulated position of the motor.
	 *
	 * @return position since the last reset (float)
	 */
	public float getPosition();


	/**
	 * Resets the accumulated position of the motor.
	 */
	public void resetPosition();

	/**
	 * Returns the current speed of the motor.
	 *
	 * @return current motor speed
	 */
	public float getSpeed();

	/**
	 * Returns the target speed of the motor.
	 *
	 * @return target motor speed
	 */
	public float getTargetSpeed();

	/**
	 * Sets the target speed of the motor.
	 *
	 * @param speed: target motor speed to set (float)
	 */
	public void setTargetSpeed(float speed);

	/**
	 * Returns the target acceleration of the motor.
	 *
	 * @return target motor acceleration
	 */
	public float getTargetAcceleration();

	/**
	 * Sets the target acceleration of the motor.
	 *
	 * @param acceleration: target motor acceleration (float)
	 */
	public void setTargetAcceleration(float acceleration);

	/**
	 * @return The maximum speed of the motor.
	 */
	public float getMaxSpeed();

	/**
	 * Sets target motor speed to the maximum.
	 */
	public void setTargetSpeedToMax();

	/**
	 * @return The maximum acceleration of the motor.
	 */
	public float getMaxAcceleration();

	/**
	 * Sets target acceleration to the maximum.
	 */
	public void setTargetAccelerationToMax();

	/**
	 * Starts turning the motor forward or backward at the current target
	 * speed.
	 *
	 * @param direction the direction to turn
	 */
	public void rotate(EDirection direction);

	/**
	 * Rotates this motor for a given time.
	 *
	 * @param time the time to turn
	 * @param direction the direction to turn
	 * @param waitingMode waiting flag
	 */
	public void rotateTime(float time, EDirection direction, EWaitingMode waitingMode);

	/**
	 * Rotates this motor by a specified angle.
	 *
	 * @param angle
	 *            the desired angle to turn
	 * @param waitingMode
	 * 			  waiting flag
	 */
	public void rotateByAngle(float angle, EWaitingMode waitingMode);

	/**
	 * Turns the motor to an absolute position.
	 *
	 * @param limitAngle target motor position (float)
	 * @param waitingMode waiting flag
	 */
	@Deprecated
	public void rotateToPostion(float limitAngle, EWaitingMode waitingMode);

	/**
	 * Turns the motor to an absolute position.
	 *
	 * @param limitAngle
	 * 			  target motor position (float)
	 * @param waitingMode
	 * 			  waiting flag
	 */
	public void rotateToPosition(float limitAngle, EWaitingMode waitingMode);

	/**
	 * Waits until the rotation of the motor is completed.
	 */
	public void waitUntilRotationCompleted();

	/**
	 * Stops the rotation of the motor.
	 *
	 * @param waitingMode
	 * 			waiting flag
	 */
	public void stopRotation(EWaitingMode waitingMode);

	/**
	 * Releases the control of the motor.
	 */
	public void releaseControl();

	/**
	 * @return true iff the motor is moving
	 */
	public boolean isMoving();

	/**
	 * @return true iff the motor is stalled
	 */
	public boolean isStalled();
}
