/*
 * Holds the context that startup code sets before Env loads, because Env copies it once into its
 * constant.
 */
package org.jallelin.robot.sim;

public abstract class EnvInit {
  public static EContext CONTEXT = null;
}
