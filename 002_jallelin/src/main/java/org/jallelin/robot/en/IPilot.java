package org.jallelin.robot.en;

/**
 * The Pilot interface provides methods to control robot's movements.
 * 
 *
 */
public interface IPilot {

	/**
	 * IObjectFactory.createPilot(left, right) starts from the default wheel diameter and track
	 * width. The four-argument overload takes both explicitly.
	 */
	public float getWheelDiameter();
	public void setWheelDiameter(float wheelDiameter);

	/**
	 * IRobotAdapter has no wheelbase setting, only setTrackWidth and setWheelDiameter.
	 */
	@Deprecated
	public float getWheelbase();

	@Deprecated
	public void setWheelbase(float wheelbase);

	/**
	 * The track width is the value passed as trackWidth to the four-argument createPilot.
	 */
	public float getTrackWidth();
	public void setTrackWidth(float trackwidth);

	/**
	 * Returns current speed of the robot.
	 *
	 * @return speed of the robot (float)
	 */
	public float getSpeed();

	/**
	 * Returns the speed set with {@link #setTargetSpeed(float)}.
	 *
	 * @return The target speed of the robot.
	 */
	public float getTargetSpeed();

	/**
	 * Sets the target moving speed of the robot.
	 *
	 * @param speed : target speed to set (float)
	 */
	public void setTargetSpeed(float speed);

	/**
	 * Returns the maximum linear move speed of the robot.
	 *
	 * @return maximum move speed
	 */
	public float getMaxSpeed();

	/**
	 * Sets target speed to the maximum.
	 */
	public void setTargetSpeedToMax();

	/**
	 * Returns the target linear acceleration of the robot.
	 *
	 * @return acceleration of the robot (float)
	 */
	public float getTargetAcceleration();

	/**
	 * Sets the target linear acceleration.
	 *
	 * @param acceleration - The acceleration to be set (float)
	 */
	public void setTargetAcceleration(float acceleration);

	/**
	 * Returns the maximum acceleration.
	 *
	 * @return maximum acceleration (float)
	 */
	public float getMaxAcceleration();

	/**
	 * Sets the target acceleration to the maximum.
	 */
	public void setTargetAccelerationToMax();

	/**
	 * Returns the traveled distance measured by a virtual tacho counter.
	 *
	 * @return traveled distance since last reset (float)
	 */
	public float getTachoCount();

	/**
	 * Returns the orientation of the robot.
	 *
	 * @return robot's orientation (float)
	 */
	public float getOrientation();

	/**
	 * Resets the traveled distance and the rotation angle measured on virtual counters.
	 */
	public void resetCounters();

	/**
	 * Starts the robot moving straight into the given direction.
	 *
	 * @param direction
	 * 			  the direction of the motion
	 */
	public void moveStraight(EDirection direction);

	/**
	 * Moves the robot straight by the given distance.
	 *
	 * @param distance
	 * 			  Positive means forward, negative backwards.
	 * @param waitingMode
	 * 			  waiting flag
	 */
	public void moveStraight(float distance, EWaitingMode waitingMode);

	/**
	 * Moves the robot along a curve with the given curvature.
	 *
	 * @param curvature
	 * 			  the curvature of the motion
	 * @param direction the direction of the motion
	 */
	public void moveCurvature(float curvature, EDirection direction);

	/**
	 * Moves the robot along a circle with the given radius into the given
	 * direction.
	 *
	 * @param radius
	 * 			  the turn radius
	 * @param direction
	 * 			  the direction of the motion
	 */
	public void moveRadius(float radius, EDirection direction);

	/**
	 * Moves the robot along a circle with the given radius by the given angle.
	 *
	 * @param radius
	 * 			  the turn radius
	 * @param angle
	 * 			  the passed arc at the given radius
	 * @param waitingMode
	 * 			  waiting flag
	 */
	public void moveRadius(float radius, float angle, EWaitingMode waitingMode);

	/**
	 * Moves the robot along an arc with the given radius and angle.
	 *
	 * @param radius
	 * 			  the turn radius
	 * @param angle
	 * 			  the passed turning angle
	 * @param waitingMode
	 * 			  waiting flag
	 */
	public void moveArc(float radius, float angle, EWaitingMode waitingMode);

	/**
	 * Rotates the robot in place by the given angle.
	 *
	 * @param angle
	 * 			  the rotation angle
	 * @param waitingMode
	 * 			  waiting flag
	 */
	public void rotateByAngle(float angle, EWaitingMode waitingMode);

	/**
	 * Rotates the robot in place until it reaches the given orientation.
	 *
	 * @param angle
	 * 			  the target orientation
	 * @param waitingMode
	 * 			  waiting flag
	 */
	public void rotateToOrientation(float angle, EWaitingMode waitingMode);

	/**
	 * Waits until the motion is completed.
	 */
	public void waitUntilMotionCompleted();

	/**
	 * Stops the motion of the robot.
	 *
	 * @param waitingMode
	 * 			  waiting flag
	 */
	public void stopMotion(EWaitingMode waitingMode);

	/**
	 * @return true iff the vehicle represented by the pilot is moving.
	 */
	public boolean isMoving();
}
