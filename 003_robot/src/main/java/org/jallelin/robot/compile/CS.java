/*
 * Compile-time switches. Each field is a static final boolean constant, so javac inlines it into
 * the classes that read it and drops `if(CS.X)` blocks whose flag is false. Changing a flag
 * therefore only takes effect once those readers are recompiled.
 */
package org.jallelin.robot.compile;

public class CS {

	/*======================================================*
	 * Turn the flags ON/OFF and see the compiled code.
	 *======================================================*/

	
	public static final boolean NXT = true;
	/**
	 * Platform selection. XAdapter reads only NXT to choose its adapter factory.
	 */
	public static final boolean EV3 = false;
	public static final boolean RASPI = false;
	public static final boolean SIM = false;
	
	//Timed Thread
	public static final boolean TIMED_THREAD_DILATATION = false;
	/**
	 * When false, XTimedThread leaves its static registry lists null, along with each instance's
	 * dependency list and monitor, and getKey returns null.
	 */
	public static final boolean TIMED_THREAD_DEPENDENCIES = false;
	public static final boolean TIMED_THREAD_NANOSECONDS = false;
	
	//SensorEventDispatcher
	public static final boolean SENSOR_EVENT_DISPATCHER_ENABLED = false;
	
	//General
	public static final boolean ASSERTS = false;
	public static final boolean LOGGING = false;
	public static final boolean LOGGING_TIME_DILATATION = false;
	public static final boolean ASSERTS_SIM = false;
	public static final boolean LOGGING_SIM = false;
	public static final boolean ASSERTS_SIM2 = false;
	public static final boolean LOGGING_SIM2 = false;
	public static final boolean ASSERTS_CORE = false;
	public static final boolean LOGGING_CORE = false;
	public static final boolean ASSERTS_UTIL = false;
	public static final boolean LOGGING_UTIL = false;

	public static final boolean LOG_BUFFER = false;
}
