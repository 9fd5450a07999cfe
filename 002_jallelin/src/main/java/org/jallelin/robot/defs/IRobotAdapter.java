package org.jallelin.robot.defs;

/**
 * This interface must be implemented by every adapter able to deliver
 * the fundamental robot related information like geometrical parameters
 * of the robot.
 *
 */
public interface IRobotAdapter {

	/**
	 * Returns the default track width of the robot.
	 *
	 * @return  Track width.
	 */
	public float getDefaultTrackWidth();

	/**
	 * Returns the default wheel diameter of the robot.
	 *
	 * @return  Wheel diameter.
	 */
	public float getDefaultWheelDiameter();

	/**
	 * Sets the track width of the robot.
	 *
	 * @param value  -  the track width
	 */
	public void setTrackWidth(float value);

	/**
	 * Sets the wheel diameter of the robot.
	 *
	 * @param value  -  the wheel diameter
	 */
	public void setWheelDiameter(float value);

	/**
	 * Sets the motors for the left and right wheel interface.
	 *
	 * @param leftMotor  -  the left motor
	 * @param rightMotor  -  the right motor
	 */
	public void setMotors(EMotorPort leftMotor, EMotorPort rightMotor);

}
