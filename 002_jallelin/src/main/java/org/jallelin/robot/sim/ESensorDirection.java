/*
 * Mounting directions; BSensor's tables limit which of them each sensor type accepts.
 */
package org.jallelin.robot.sim;

public enum ESensorDirection {

  NONE,
  FRONT,
  BACK,
  DOWNWARD,
  FORWARD,
  BACKWARD,
  TO_LEFT,
  TO_RIGHT;
}
