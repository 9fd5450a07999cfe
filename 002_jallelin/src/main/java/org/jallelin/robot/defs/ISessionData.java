package org.jallelin.robot.defs;

/**
 * This interface must be implemented if a class
 * needs to manage session data: non-final static variables.
 * Non-final static variables can be managed by implementers of this
 * interface. Static variables MUST be managed in such a way
 * that stopping a simulation and restarting it again must
 * give same results.
 */
public interface ISessionData {

  String getKey();

  /**
   * Implementers save here what startSession() must restore, as XTimer saves whether robot time
   * was paused.
   */
  void stopSession();

  /**
   * 
   * @return reference to itself
   */
  ISessionData resetSession();

  void startSession();
  
}
