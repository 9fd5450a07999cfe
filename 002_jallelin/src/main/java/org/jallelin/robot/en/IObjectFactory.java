package org.jallelin.robot.en;

/**
 * Instances of this interface can be used to instantiate the various
 * objects from the EN layer.
 * 
 *
 */
public interface IObjectFactory {

	/**
	 * Creates an instance of {@link IMotor} at the demanded motor port.
	 *
	 * @param motor  -  the motor identifier
	 * @return  the motor
	 */
	public IMotor createMotor(EMotorPort motor);

	/**
	 * Creates an instance of {@link IPilot} which should control the left
	 * and right motors. Default values for the track width and the wheel
	 * diameter are used.
	 *
	 * @param leftMotor  -  the left motor
	 * @param rightMotor  -  the right motor
	 * @return  the pilot
	 */
	public IPilot createPilot(EMotorPort leftMotor, EMotorPort rightMotor);

	/**
	 * Creates an instance of {@link IPilot} which should control the left
	 * and right motors.
	 *
	 * @param leftMotor  -  the left motor
	 * @param rightMotor  -  the right motor
	 * @param wheelDiameter  -  the diameter of the wheels
	 * @param trackWidth  -  the Width of the track
	 * @return  the pilot
	 */
	public IPilot createPilot(EMotorPort leftMotor, EMotorPort rightMotor, float wheelDiameter, float trackWidth);

	/**
	 * Creates an instance of {@link ITouchSensor} at the demanded button.
	 *
	 * @param button
	 * @return the touch sensor
	 */
	public ITouchSensor createTouchSensor(EButton button);
	
	/**
	 * Creates an instance of {@link ITouchSensor} at the demanded sensor port.
	 *
	 * @param sensor  -  the sensor port identifier
	 * @return the touch sensor
	 */
	public ITouchSensor createTouchSensor(ESensorPort sensor);

	/**
	 * Creates a sound sensor at the demanded sensor port.
	 *
	 * @param sensor  -  the sensor port identifier
	 * @return the sensor
	 */
	public ISensor createSoundSensor(ESensorPort sensor);

	/**
	 * Creates an instance of {@link ILightSensor} at the demanded sensor port.
	 *
	 * @param sensor  -  the sensor port identifier
	 * @return the light sensor
	 */
	public ILightSensor createLightSensor(ESensorPort sensor);

	/**
	 * Creates an ultrasonic sensor at the demanded sensor port.
	 *
	 * @param sensor  -  the sensor port identifier
	 * @return the sensor
	 */
	public ISensor createUltrasonicSensor(ESensorPort sensor);

	/**
	 * Creates an instance of {@link IDisplay}
	 *
	 * @return display
	 */
	public IDisplay createDisplay();

	/**
	 * Creates an instance of {@link ISpeaker}
	 *
	 * @return speaker
	 */
	public ISpeaker createSpeaker();

	/**
	 * Creates an instance of {@link ITimer}
	 *
	 * @return timer
	 */
	public ITimer createTimer();

	/**
	 * @return Returns an instance of {@link IPCConsole}.
	 */
	public IPCConsole createPCConsole();

}
