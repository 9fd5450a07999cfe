package org.jallelin.robot.compile;

/**
 * These are compile-time switches. Static final boolean constants are inlined, so changing one
 * needs a rebuild of every class that reads it.
 */
public class CS {

  /**
   * SIM is the only platform switch set true here: the PC build. The brick libraries' build
   * (002_jallelin/pom.xml) compiles a copy with NXT or EV3 true and SIM false.
   */
  public static final boolean NXT = false;

  public static final boolean EV3 = false;

  public static final boolean RASPI = false;

  public static final boolean SIM = true;

  public static final boolean TIMED_THREAD_DILATATION = false;

  public static final boolean TIMED_THREAD_DEPENDENCIES = false;

  public static final boolean TIMED_THREAD_NANOSECONDS = false;

  public static final boolean SENSOR_EVENT_DISPATCHER_ENABLED = false;

  public static final boolean SESSIONS_ENABLED = false;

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
