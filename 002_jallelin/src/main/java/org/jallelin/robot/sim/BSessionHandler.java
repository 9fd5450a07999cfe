/*
 * No-op base for session handlers: each lifecycle callback does nothing and completeSession
 * returns the handler itself, so a subclass overrides only the steps it needs and supplies getKey.
 */
package org.jallelin.robot.sim;

public abstract class BSessionHandler implements ISessionHandler {

  @Override
  public void handlerAdded(final XSession session) {}

  @Override
  public void handlerRemoved(final XSession session) {}

  @Override
  public void initSession() {}

  @Override
  public void startSession() {}

  @Override
  public void pauseSession() {}

  @Override
  public void resumeSession() {}

  @Override
  public void stopSession() {}

  @Override
  public BSessionHandler completeSession() {
    return this;
  }

  @Override
  public void terminateSession() {}
}
