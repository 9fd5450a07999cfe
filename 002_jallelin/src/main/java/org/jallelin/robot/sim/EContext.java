/*
 * The two process roles; Env compares against ROBOT to decide which side is master.
 */
package org.jallelin.robot.sim;

public enum EContext { ROBOT, SIMULATION };
