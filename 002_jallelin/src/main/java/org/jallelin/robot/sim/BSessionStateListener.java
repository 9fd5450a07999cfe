package org.jallelin.robot.sim;

public abstract class BSessionStateListener implements ISessionHandler {

  private XSession mSession = null;
  private ESessionState mSessionState = null;

  /**
   * Steps through RUNNING, PAUSING, RUNNING and STOPPED, with null as the first old state.
   * sessionStateChanging is invoked before the subclass's fields are initialized. The object ends
   * in STOPPED.
   */
  public BSessionStateListener() {
    sessionStateChanging(mSessionState, ESessionState.RUNNING);
    mSessionState = ESessionState.RUNNING;
    sessionStateChanging(mSessionState, ESessionState.PAUSING);
    mSessionState = ESessionState.PAUSING;
    sessionStateChanging(mSessionState, ESessionState.RUNNING);
    mSessionState = ESessionState.RUNNING;
    sessionStateChanging(mSessionState, ESessionState.STOPPED);
    mSessionState = ESessionState.STOPPED;
  }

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
    // The session must be non-null. Its current state is adopted without calling
    // sessionStateChanging.
    mSession = session;
    mSessionState = mSession.getState();
  }

  @Override
  public void handlerRemoved(final XSession session) {
    // The last known state is kept after removal.
    mSession = null;
  }

  @Override
  public void initSession() {
    sessionStateChanging(mSessionState, ESessionState.INITIALIZED);
    mSessionState = ESessionState.INITIALIZED;
  }

  /**
   * Only init, complete and terminate report a state change; start, pause, resume and stop do not.
   */
  @Override
  public void startSession() {}

  @Override
  public void pauseSession() {}

  @Override
  public void resumeSession() {}

  @Override
  public void stopSession() {}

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
