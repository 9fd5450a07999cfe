/*
 * Process-wide settings fixed once, when the class loads, from system properties and the
 * environment: whether a simulation UUID was supplied, which side is master, and the RMI port and
 * server name. CONTEXT is copied from EnvInit.CONTEXT at that moment, so EnvInit.CONTEXT must be
 * set before Env is first used; calling the empty init forces that loading.
 */
package org.jallelin.robot.sim;

import java.io.File;
import java.util.UUID;

import org.jallelin.pc.defs.SIMDefs;

public class Env {
  public final static boolean WINDOWS = 0x5C == File.separatorChar; // '\' == ...

  public final static EContext CONTEXT = EnvInit.CONTEXT;
  public final static boolean SIM_UUID_IS_PREDEFINED = null != System.getProperty(SIMDefs.KEY_SIM_UUID);
  public final static String SIM_UUID = SIM_UUID_IS_PREDEFINED ? System.getProperty(SIMDefs.KEY_SIM_UUID) :
                                                                   UUID.randomUUID().toString();
  /**
   * In robot context the robot is master only when no UUID was supplied; in simulation context
   * only when one was. A robot started with the UUID property set is therefore not master.
   */
  public final static boolean ROBOT_IS_MASTER = CONTEXT.equals(EContext.ROBOT) ? false == SIM_UUID_IS_PREDEFINED :
                                                                                   SIM_UUID_IS_PREDEFINED;

  public final static int RMI_PORT = getRMIPort();
  /**
   * True when a positive port is known, whichever side started first.
   */
  public final static boolean ROBOT_RUNS_IN_SEPARATE_PROCESS = RMI_PORT > 0;

  public final static String RMI_SERVER = "//localhost:" + RMI_PORT + "/" + "org.jallelin.rmi.simulation";

  public final static String CLASS_PATH = System.getProperty("java.class.path");

  public static void init() {}

  /**
   * The system property wins over the environment variable. An unparsable value leaves -1, and 0
   * becomes the standard RMI registry port 1099.
   */
  private static int getRMIPort() {
    String portStr = System.getProperty(SIMDefs.KEY_RMI_PORT);
    if (null == portStr)
      portStr = System.getenv(SIMDefs.KEY_RMI_PORT_ENV);

    int port = -1;

    if (null != portStr) {
      try {
        port = Integer.parseInt(portStr);
      } catch(final Exception e) {
        // fall through
      }

      // port 0 selects the default RMI registry port
      if (0 == port) port = java.rmi.registry.Registry.REGISTRY_PORT;
    }

    return port;
  }
}
