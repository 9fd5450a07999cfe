/*
 * RMI remote form of the simulation API, matching ISimulation method for method and keyed the same
 * way by uid or robot ID, with each method declaring RemoteException as Java RMI requires.
 * Non-remote arguments and results cross the process boundary by serialization, so returned arrays
 * and XSensorInfo objects are copies, and XSensorInfo must be serializable or remote for these
 * calls to work.
 */
package org.jallelin.robot.sim;

import java.rmi.Remote;
import java.rmi.RemoteException;

interface ISimulationServer extends Remote {
  /**
   * Like every call here, this can fail with RemoteException when the server cannot be reached.
   */
  String simulationGetUUID() throws RemoteException;

  boolean sessionSuspendRobotThreadIsEnabled(final int uid) throws RemoteException;

  /**
   * The returned array is a copy; changing it leaves the server's data untouched.
   */
  long[] sessionGetData(final int uid) throws RemoteException;

  void sessionResetPreferences(final int uid) throws RemoteException;
  void sessionImportPreferences(final int uid, final String filePath) throws RemoteException;
  void sessionImportPreferencesByClass(final int uid, final String preferencesClassName) throws RemoteException;

  void sessionInit(final int uid) throws RemoteException;
  void sessionStart(final int uid) throws RemoteException;
  void sessionStop(final int uid) throws RemoteException;
  void sessionComplete(final int uid) throws RemoteException;
  void sessionTerminate(final int uid) throws RemoteException;
  void sessionRobotExecutionEnded(final int uid) throws RemoteException;

  void sessionPressButton(final int uid, final int buttonID, final int durationMillis) throws RemoteException;
  void sessionClap(final int level) throws RemoteException;
  /**
   * Besides sessionClap, the only session call that takes no uid.
   */
  void sessionSetNoiseLevel(final int noiseLevel) throws RemoteException;

  /**
   * Port and type are passed as int codes, so only primitives travel in; the XSensorInfo result
   * comes back serialized.
   */
  XSensorInfo sensorRegisterSensor(final int robotID, final int port, final int sensorTypeCode) throws RemoteException;
  XSensorInfo sensorRegisterButton(final int robotID, final int buttonID) throws RemoteException;
  void sensorSwitchLightOn(final int robotID, final int sensorRefPort) throws RemoteException;
  void sensorSwitchLightOff(final int robotID, final int sensorRefPort) throws RemoteException;
  float[] sensorGetValues(final int robotID) throws RemoteException;

  void displayRefresh(final int robotID) throws RemoteException;
  void displayClear(final int robotID) throws RemoteException;
  void displayClear(final int robotID, final int startLine) throws RemoteException;
  void displayClear(final int robotID, final int x, int y, int width) throws RemoteException;
  /**
   * The same overload rule holds remotely: an int value selects the int linecode form and only a
   * float selects the float value form.
   */
  void displayDraw(final int robotID, final char character, final int x, final int y) throws RemoteException;
  void displayDraw(final int robotID, final int x, final int y, final int linecode) throws RemoteException;
  void displayDraw(final int robotID, final int x, final int y, final int length, final int type) throws RemoteException;
  void displayDraw(final int robotID, final float value, final int x, final int y) throws RemoteException;
  void displayDraw(final int robotID, final String text, final int x, final int y) throws RemoteException;
  void displayDraw(final int robotID, final String text, final int x, final int y, final boolean inverted) throws RemoteException;

  int soundGetVolume(final int uid) throws RemoteException;
  void soundSetVolume(final int uid, final int volume) throws RemoteException;
  int soundBeep(final int uid) throws RemoteException;
  int soundTwoBeeps(final int uid) throws RemoteException;
  int soundBeepSequence(final int uid) throws RemoteException;
  int soundBeepSequenceUp(final int uid) throws RemoteException;
  int soundBuzz(final int uid) throws RemoteException;
  void soundTone(final int uid, final int frequency, final int duration) throws RemoteException;
  void soundTone(final int uid, final int frequency, final int duration, final int loop) throws RemoteException;
  void soundNote(final int uid, final int frequency, final int duration, final int loop) throws RemoteException;

  void consoleOpen(final int robotID) throws RemoteException;
  void consoleClose(final int robotID) throws RemoteException;
  void consolePrint(final int robotID, final String text) throws RemoteException;
  void consolePrintln(final int robotID, final String text) throws RemoteException;

  float motorGetMaxSpeed(final int robotID, final int motorPort) throws RemoteException;
  void motorStartControl(final int robotID, final int motorPortCode) throws RemoteException;
  void motorSetToFloatMode(final int robotID, final int motorPortCode) throws RemoteException;

  float[] motorGetPIDParameters(final int robotID, final int motorPort) throws RemoteException;

  float[] motorGetTachoCounts(final int robotID) throws RemoteException;
  /**
   * The power array is serialized when sent, so later changes to the caller's array are not seen
   * by the server.
   */
  void motorSetAllPowerData(final int robotID, final float[] powerData) throws RemoteException;

  float robotGetDefaultTrackWidth(final int robotID) throws RemoteException;
  float robotGetDefaultWheelDiameter(final int robotID) throws RemoteException;
  void robotSetTrackWidth(final int robotID, final float trackWidth) throws RemoteException;
  void robotSetWheelDiameter(final int robotID, final float wheelDiameter) throws RemoteException;

  void robotSetMotors(final int robotID, final int leftPortCode, final int rightPortCode) throws RemoteException;
}
