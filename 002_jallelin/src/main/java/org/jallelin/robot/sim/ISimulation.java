/*
 * Non-remote mirror of ISimulationServer, with the same methods and parameters but no
 * RemoteException, grouped into session, sensor, display, sound, console, motor and robot calls.
 * Session and sound calls take a uid; sensor, display, console, motor and robot calls take a robot
 * ID.
 */
package org.jallelin.robot.sim;

interface ISimulation {
  String simulationGetUUID();

  boolean sessionSuspendRobotThreadIsEnabled(final int uid);

  long[] sessionGetData(final int uid);

  void sessionResetPreferences(final int uid);
  void sessionImportPreferences(final int uid, final String filePath);
  void sessionImportPreferencesByClass(final int uid, final String preferencesClassName);

  void sessionInit(final int uid);
  void sessionStart(final int uid);
  void sessionStop(final int uid);
  void sessionComplete(final int uid);
  void sessionTerminate(final int uid);
  void sessionRobotExecutionEnded(final int uid);

  void sessionPressButton(final int uid, final int buttonID, final int durationMillis);
  void sessionClap(final int level);
  /**
   * Besides sessionClap, the only session call that takes no uid.
   */
  void sessionSetNoiseLevel(final int noiseLevel);

  /**
   * Port and sensor type travel as plain int codes, so caller and implementation must agree on
   * that encoding.
   */
  XSensorInfo sensorRegisterSensor(final int robotID, final int port, final int sensorTypeCode);
  XSensorInfo sensorRegisterButton(final int robotID, final int buttonID);
  void sensorSwitchLightOn(final int robotID, final int sensorRefPort);
  void sensorSwitchLightOff(final int robotID, final int sensorRefPort);
  /**
   * One call returns a float array for the whole robot, not one value per call.
   */
  float[] sensorGetValues(final int robotID);

  void displayRefresh(final int robotID);
  void displayClear(final int robotID);
  void displayClear(final int robotID, final int startLine);
  void displayClear(final int robotID, final int x, int y, int width);
  /**
   * Overloads are picked by argument types: displayDraw(id, 5, x, y) with an int 5 selects the int
   * linecode form, and only a float such as 5f reaches the float value form.
   */
  void displayDraw(final int robotID, final char character, final int x, final int y);
  void displayDraw(final int robotID, final int x, final int y, final int linecode);
  void displayDraw(final int robotID, final int x, final int y, final int length, final int type);
  void displayDraw(final int robotID, final float value, final int x, final int y);
  void displayDraw(final int robotID, final String text, final int x, final int y);
  void displayDraw(final int robotID, final String text, final int x, final int y, final boolean inverted);

  int soundGetVolume(final int uid);
  void soundSetVolume(final int uid, final int volume);
  /**
   * The beep calls return an int, while soundTone and soundNote return nothing.
   */
  int soundBeep(final int uid);
  int soundTwoBeeps(final int uid);
  int soundBeepSequence(final int uid);
  int soundBeepSequenceUp(final int uid);
  int soundBuzz(final int uid);
  void soundTone(final int uid, final int frequency, final int duration);
  void soundTone(final int uid, final int frequency, final int duration, final int loop);
  void soundNote(final int uid, final int frequency, final int duration, final int loop);

  void consoleOpen(final int robotID);
  void consoleClose(final int robotID);
  void consolePrint(final int robotID, final String text);
  void consolePrintln(final int robotID, final String text);

  float motorGetMaxSpeed(final int robotID, final int motorPort);
  void motorStartControl(final int robotID, final int motorPortCode);
  void motorSetToFloatMode(final int robotID, final int motorPortCode);

  float[] motorGetPIDParameters(final int robotID, final int motorPort);

  /**
   * Tacho counts and power data move as one array per robot rather than per port.
   */
  float[] motorGetTachoCounts(final int robotID);
  void motorSetAllPowerData(final int robotID, final float[] powerData);

  /**
   * The defaults are read per robot; the setters change track width or wheel diameter for that
   * robot only.
   */
  float robotGetDefaultTrackWidth(final int robotID);
  float robotGetDefaultWheelDiameter(final int robotID);
  void robotSetTrackWidth(final int robotID, final float trackWidth);
  void robotSetWheelDiameter(final int robotID, final float wheelDiameter);

  void robotSetMotors(final int robotID, final int leftPortCode, final int rightPortCode);
}
