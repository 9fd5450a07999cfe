/*
 * Lifecycle states that BSessionStateListener steps through as session callbacks arrive.
 */
package org.jallelin.robot.sim;

public enum ESessionState {

  NEW,
  INITIALIZED,
  RUNNING,
  PAUSING,
  STOPPED,
  COMPLETED,
  TERMINATING;
}
