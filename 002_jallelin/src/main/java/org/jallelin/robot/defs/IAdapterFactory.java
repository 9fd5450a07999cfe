package org.jallelin.robot.defs;

/**
 * This interface must be implemented by every class which should be
 * returned by the {@link org.jallelin.robot.adapter.XAdapter#getFactory()}
 * method.
 *
 */
public interface IAdapterFactory {

	/**
	 * Returns an adapter for the entire robot.
	 *
	 * @return  IRobotAdapter
	 */
	public IRobotAdapter getRobotAdapter();

	/**
	 * Returns an adapter for one of the robot actuators.
	 *
	 * @param   motor - EMotorPort
	 * @return  IMotorAdapter
	 */
	public IMotorAdapter getMotorAdapter(EMotorPort motor);

	/**
	 * Returns an adapter for one of the robot sensors.
	 *
	 * @param   sensorPort - ESensorPort
	 * @param   sensorType - ESensorType
	 * @return  ISensorAdapter
	 */
	public ISensorAdapter getSensorAdapter(ESensorPort sensorPort, ESensorType sensorType);

	/**
	 * Returns an adapter for the given button of the brick.
	 *
	 * @param   button - EButtonType
	 * @return  ISensorAdapter
	 */
	public ISensorAdapter getButtonAdapter(EButtonType button);

	/**
	 * Returns an adapter for an invalid sensor.
	 *
	 * @return  ISensorAdapter
	 */
	public ISensorAdapter getInvalidSensorAdapter();

	/**
	 * Returns an adapter for the sound hardware of the robot
	 *
	 * @return  ISoundAdapter
	 */
	public ISoundAdapter getSoundAdapter();

	/**
	 * Returns an adapter for the display hardware of the robot
	 *
	 * @return  IDisplayAdapter
	 */
	public IDisplayAdapter getDisplayAdapter();

	/**
	 * Returns an adapter for the internal timer of the robot
	 *
	 * @return  ITimerAdapter
	 */
	public ITimerAdapter getTimerAdapter();

	/**
	 * Returns an adapter for the PC console or log
	 *
	 * @return  IConsoleAdapter
	 */
	public IConsoleAdapter getConsoleAdapter();

	/**
	 * Returns an adapter that can be used to perform overall
	 * session related actions.
	 *
	 * @return  ISessionAdapter
	 */
	public ISessionAdapter getSessionAdapter();

}
