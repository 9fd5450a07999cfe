/*
 * Calls a session makes on its handlers: notice of being added and removed, the lifecycle steps,
 * and a key.
 */
package org.jallelin.robot.sim;

public interface ISessionHandler {

  void handlerAdded(final XSession session);
  void handlerRemoved(final XSession session);

  String getKey();

  void initSession();
  void startSession();
  void pauseSession();
  void resumeSession();
  void stopSession();
  ISessionHandler completeSession();
  void terminateSession();
}
