/*
 * Tracks the lifecycle state of the session it is added to. handlerAdded records the session and
 * its current state; each lifecycle callback then reports old and new state to
 * sessionStateChanging before storing the new one. Because the hook runs first, getSessionState
 * inside the hook still returns the old state. Both startSession and resumeSession lead to
 * RUNNING.
 */
package org.jallelin.robot.sim;

public abstract class BSessionStateListener implements ISessionHandler {

  private XSession mSession = null;
  private ESessionState mSessionState = null;

  public abstract void sessionStateChanging(
    final ESessionState oldState,
    final ESessionState newState);

  public XSession getSession() {
    return mSession;
  }

  public ESessionState getSessionState() {
    return mSessionState;
  }

  @Override
  public void handlerAdded(final XSession session) {
    mSession = session;
    // Starting from the session's actual state makes the first reported old state match the
    // session; if the listener is added while the session is NEW, initSession reports NEW to
    // INITIALIZED.
    mSessionState = mSession.getState();
  }

  @Override
  public void handlerRemoved(final XSession session) {
    // Only the session is cleared; the last state is kept and getSessionState still returns it.
    mSession = null;
  }

  @Override
  public void initSession() {
    sessionStateChanging(mSessionState, ESessionState.INITIALIZED);
    mSessionState = ESessionState.INITIALIZED;
  }

  @Override
  public void startSession() {
    sessionStateChanging(mSessionState, ESessionState.RUNNING);
    mSessionState = ESessionState.RUNNING;
  }

  @Override
  public void pauseSession() {
    sessionStateChanging(mSessionState, ESessionState.PAUSING);
    mSessionState = ESessionState.PAUSING;
  }

  @Override
  public void resumeSession() {
    sessionStateChanging(mSessionState, ESessionState.RUNNING);
    mSessionState = ESessionState.RUNNING;
  }

  @Override
  public void stopSession() {
    sessionStateChanging(mSessionState, ESessionState.STOPPED);
    mSessionState = ESessionState.STOPPED;
  }

  @Override
  public ISessionHandler completeSession() {
    sessionStateChanging(mSessionState, ESessionState.COMPLETED);
    mSessionState = ESessionState.COMPLETED;
    return this;
  }

  @Override
  public void terminateSession() {
    sessionStateChanging(mSessionState, ESessionState.TERMINATING);
    mSessionState = ESessionState.TERMINATING;
  }
}
