/*
 * Starts the robot simulation, taking the mode from a system property when the robot is master and
 * otherwise parsing the command line for locale, robot root directory and robot class. The static
 * settings must be in place before getSimulation first builds the single instance, whose field
 * initializers and constructor read them. The instance holds one robot session with its display,
 * speaker, console, sensor proxy and robot, and most ISimulation methods forward to these or to a
 * session looked up by id in XSimulationModel. In a separate process, a XSimulationServer wraps
 * the instance, and shutdown tears down view, sessions and server once.
 */
package org.jallelin.robot.sim;

import java.io.IOException;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintStream;
import java.util.Locale;

import javax.swing.SwingUtilities;

import org.jallelin.pc.defs.SIMDefs;
import org.jallelin.robot.defs.EButtonType;
import org.jallelin.robot.defs.EMotorPort;
import org.jallelin.robot.defs.ESimulationMode;
import org.jallelin.robot.defs.ESound;

public class XSimulation implements ISimulation {

	static { // static part of initialization of the context class
		// The context is set before Env.init runs, so the environment is initialized for
		// simulation before main or any instance code runs.
		EnvInit.CONTEXT = EContext.SIMULATION;
		Env.init();
	}
	private static final String ERR_MAIN = "org.jallelin.robot.sim.XSimulation: Invalid call to main method";
	private static final String USAGE = "Usage: java -jar jallelin-sim.jar [-l <language> [-c <country>]] [-d <robot root directory>] <robot class>";
	
	/**
	 * Null means no language was given; the instance initializer then replaces it with the JVM
	 * default locale.
	 */
	private static Locale sLocale = null;
	private static String sRobotClassName = null;
	private static String sRobotRootPath = null;
	private static ESimulationMode sMode = ESimulationMode.NORMAL; // may be overridden by property
	
	private static XSimulation sSimulation = null;
	private static XSimulationServer sSimulationServer = null;
	/**
	 * Written on the Swing event thread by the constructor's Runnable and read by shutdown on
	 * another thread, so volatile makes the write visible there.
	 */
	private static volatile XSimulationView sSimulationView = null;
	
	/**
	 * Makes shutdown run its teardown only on the first call.
	 */
	private static volatile boolean sHasBeenTerminated = false;
	private static OutErrStreamDrain sOutErrStreamDrain = null;
	private static Thread sOutErrStreamDrainThread = null;
	
	public static void main(String[] args) {
		String tolang = null, tocountry = null;
		// In master mode the arguments are not parsed, and the mode comes from a property holding
		// an enum ordinal.
		if (Env.ROBOT_IS_MASTER) {
			String aux = System.getProperty(SIMDefs.KEY_SIM_MODE);
			if (null == aux)
				throw new InternalError("Internal error in org.jallelin.robot.sim.XSimulation: " +
						"Session mode undefined."); // should never happen
			try {
				int imode = Integer.parseInt(aux);
				// For example "1" selects the second ESimulationMode constant; a non-numeric or
				// out-of-range value is caught below and rethrown as IllegalStateException.
				sMode = ESimulationMode.values()[imode];
			} catch (Exception e) {
				throw new IllegalStateException("Internal error in org.jallelin.robot.sim.XSimulation: " +
						"Mode identifier not properly defined.");
			}
		}
		else {
			// java -jar jallelin-sim.jar [-l <language> [-c <country>]] [-d <robot root directory>] <robot class>
			int i = 0;
			// Each option consumes its value through ++i, and the i++ at the end of the loop then
			// steps past that value.
			while (i < args.length) {
				if (args[i].equals("-h")) {
					// A lone -h prints the usage to standard output; -h combined with any other
					// argument is an error.
					if (args.length == 1)
						printUsage();
					else printErrorMain();
					return;
				}
				else if (args[i].equals("-l")) {
					// An option given as the last argument has no value to take.
					if (i + 1 == args.length) {
						printErrorMain();
						return;
					}
					tolang = args[++i];
					// A value starting with "-" is rejected, so "-l -c" fails instead of taking
					// "-c" as the language.
					if (tolang.startsWith("-")) {
						printErrorMain();
						return;
					}
				} else if (args[i].equals("-c")) {
					if (i + 1 == args.length) {
						printErrorMain();
						return;
					}
					tocountry = args[++i];
					if (tocountry.startsWith("-")) {
						printErrorMain();
						return;
					}
				} else if (args[i].equals("-d")) {
					if (i + 1 == args.length) {
						printErrorMain();
						return;
					}
					sRobotRootPath = args[++i];
					if (sRobotRootPath.startsWith("-")) {
						printErrorMain();
						return;
					}
				}
				else {
					// Any non-option token is the robot class and must be the last argument: "-d
					// /r Foo" is accepted, "Foo -d /r" is not.
					sRobotClassName = args[i];
					if (args.length - 1 != i || sRobotClassName.startsWith("-")) {
						printErrorMain();
						return;
					}
				}
				i++;
			}
			// The class name and root directory are required, and a country without a language is
			// rejected; && binds tighter than ||.
			if (null == sRobotClassName || null == sRobotRootPath || 
					null == tolang && null != tocountry) {
				printErrorMain();
				return;
			}
		}
		// Only the language gives Locale(lang), both give Locale(lang, country), and neither
		// leaves null for the instance initializer.
		sLocale = null == tolang? null : 
				null == tocountry? new Locale(tolang) :
					new Locale(tolang, tocountry);
		// An in-process run always uses session id "0".
		if (!Env.ROBOT_RUNS_IN_SEPARATE_PROCESS)
			System.setProperty(SIMDefs.KEY_SIM_SESSION_ID, "0");
		// Called only after sLocale and sMode are final, since the instance built here reads both.
		XSimulation simulation = getSimulation();
		// now, as locale and mode have been set, create the simulation server
		if (Env.ROBOT_RUNS_IN_SEPARATE_PROCESS) {
			try {
				// Any failure building the server prints the stack trace and ends the process with
				// status 1.
				sSimulationServer = new XSimulationServer(simulation);
			}
			catch (Exception e) {
				e.printStackTrace();
				System.exit(1);
			}
		}
	}

	private static void printErrorMain() {
		System.err.println(ERR_MAIN);
		System.err.println(USAGE);
	}
	private static void printUsage() {
		System.out.println(USAGE);
	}

	//----------------------------------- static package methods -------------------------------//

	static Locale getLocale() {
		return sLocale;
	}

	/**
	 * Tears everything down before exiting with status 0.
	 */
	static void terminateSimulationProcess() {
		shutdown();
		System.exit(0);
	}

	static ESimulationMode getMode() {
		return sMode;
	}

	/**
	 * The mode changes only before the singleton exists; the requested mode is returned whether or
	 * not it was applied.
	 */
	static synchronized ESimulationMode setMode(ESimulationMode mode) {
		if (null == sSimulation) // setting is only possible at initialization
			sMode = mode;
		return mode;
	}

	/**
	 * Does nothing if a drain already exists; the daemon thread does not keep the JVM alive.
	 */
	static void startOutErrStreamDrain() {
		if (null == sOutErrStreamDrain) {
			sOutErrStreamDrain = new OutErrStreamDrain();
			Thread thread = sOutErrStreamDrainThread = new Thread(sOutErrStreamDrain);
			thread.setDaemon(true);
			thread.start();
		}
	}

	/**
	 * stop wakes the drain, and join waits until it has restored System.out and System.err; after
	 * that the reference is cleared so a later start creates a new drain.
	 */
	static void stopOutErrStreamDrain() {
		if (null != sOutErrStreamDrain) {
			sOutErrStreamDrain.stop();
			// the drain puts System.out/err back when it ends: wait for that before they are set again
			try {
				sOutErrStreamDrainThread.join();
			} catch (InterruptedException e) {
			}
			sOutErrStreamDrain = null;
		}
	}

	/**
	 * Uses the same class lock as setMode, so a mode change cannot interleave with the singleton's
	 * creation.
	 */
	static synchronized XSimulation getSimulation() {
		if (null == sSimulation)
			sSimulation = new XSimulation();
		return sSimulation;
	}

	/**
	 * True in NORMAL and TEST modes only.
	 */
	final boolean mInteractive;
	{ // the messages first: the field initialisers below make texts too
		if (null == sLocale)
			sLocale = Locale.getDefault();
		// Instance initializers run in textual order before the constructor body, so messages
		// exist before the fields below and the view title use them.
		XMsg.init(sLocale);
	}
	/**
	 * The session comes from the static class name and root path; the fields below read it, so it
	 * must stay first among them.
	 */
	XSession mSession = XSimulationModel.getNewRobotSession(sRobotClassName, sRobotRootPath);
	
	XSensorRef.SensorProxy mSensorProxy = XSensorRef.getSensorProxy();
	
	XDisplay mDisplay = mSession.getRobot().getDisplay(); 
	XSpeaker mSpeaker = mSession.getRobot().getSpeaker();
	XConsole mConsole = XConsole.getConsole();
	XRobot mRobot = mSession.getRobot();
	
	// singleton class
	private XSimulation() {
		// Preferences use test mode in every mode except NORMAL; audio is silenced only in HIDDEN.
		XPreferences.enableTestMode(ESimulationMode.NORMAL != sMode);
		XAudioSystem.enableSilentMode(ESimulationMode.HIDDEN == sMode);
		mInteractive = ESimulationMode.NORMAL == sMode || ESimulationMode.TEST == sMode; 
		// Only interactive modes initialize the session here.
		if (mInteractive) mSession.init();
		// HIDDEN opens no window; visible modes other than NORMAL also discard console output
		// through the drain.
		if (ESimulationMode.HIDDEN != sMode) {
			if (ESimulationMode.NORMAL != sMode)
				startOutErrStreamDrain();
			// The view is built later on the Swing event thread, so it may still be null when
			// shutdown runs, and the constructor returns before it exists.
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					sSimulationView = new XSimulationView("Jallelin - " + XMsg.ROBOT_SIM +
							(null == sRobotClassName ? "" : " - " + sRobotClassName), mInteractive);
					sSimulationView.setVisible(true);
				}
			});
		}
	}
	
	/**
	 * Tears down in order: window first, then every registered session, then the server.
	 */
	public static void shutdown() {
		if (!sHasBeenTerminated) {
			sHasBeenTerminated = true;
			if (null != sSimulationView) {
				sSimulationView.dispose();
				sSimulationView = null;
			}
			XSession[] sessions = XSimulationModel.getRobotSessions();
			for (XSession session : sessions) {
				session.terminate();
			}
			if (null != sSimulationServer) {
				sSimulationServer.terminate();
				sSimulationServer = null;
			}
		}
	}

	//------------------------------ ISimulation interface methods -----------------------------//
	
	@Override
	public String simulationGetUUID() {
		return Env.SIM_UUID;
	}
	// session methods
	@Override
	public boolean sessionSuspendRobotThreadIsEnabled(int id) {
		// The session id is ignored; suspending needs an interactive mode and the preference
		// switched on.
		return (ESimulationMode.NORMAL == sMode || 
				ESimulationMode.TEST == sMode)
				&& XPreferences.getReadInstance().getSimSuspendEnabled();
	}
	@Override
	public void sessionResetPreferences(int sessionId) {
		// Session methods resolve the id through XSimulationModel instead of using mSession.
		XSimulationModel.getRobotSession(sessionId).resetPreferences();
	}
	@Override
	public void sessionImportPreferences(int sessionId, String filePath) {
		XSimulationModel.getRobotSession(sessionId).importPreferences(filePath);
	}
	@Override
	public void sessionImportPreferencesByClass(int sessionId, String className) {
		XSimulationModel.getRobotSession(sessionId).importPreferencesByClass(className);
	}
	@Override
	public void sessionInit(int sessionId) {
		XSimulationModel.getRobotSession(sessionId).init();
	}
	@Override
	public void sessionStart(int sessionId) {
		XSimulationModel.getRobotSession(sessionId).start();
	}
	@Override
	public void sessionStop(int sessionId) {
		XSimulationModel.getRobotSession(sessionId).stop();
	}
	@Override
	public void sessionComplete(int sessionId) {
		XSimulationModel.getRobotSession(sessionId).complete();
	}
	@Override
	public void sessionTerminate(int sessionId) {
		XSimulationModel.getRobotSession(sessionId).terminate();
	}
	@Override
	public void sessionRobotExecutionEnded(int sessionId) {
		XSimulationModel.getRobotSession(sessionId).robotExecutionEnded();
	}
	@Override
	public void sessionPressButton(int sessionId, int buttonTypeIndex, int durationMillis) {
		// The index is an EButtonType ordinal; an out-of-range index throws
		// ArrayIndexOutOfBoundsException.
		XSimulationModel.getRobotSession(sessionId).pressButton(
				EButtonType.values()[buttonTypeIndex], durationMillis);
	}
	@Override
	public void sessionClap(int level) {
		// Claps and noise go to the soundscape shared by all sessions, so no session id is taken.
		XSimulationModel.getSoundscape().addClap(level);
	}
	@Override
	public void sessionSetNoiseLevel(int level) {
		XSimulationModel.getSoundscape().setNoiseLevel(level);
	}
	@Override
	public long[] sessionGetData(int sessionId) {
		return XSimulationModel.getRobotSession(sessionId).getSessionData().getData();
	}
	@Override
	public XSensorInfo sensorRegisterSensor(int sessionId, int portIndex, int typeIndex) {
		// Sensor methods ignore the session id and use the proxy fetched when the instance was
		// built.
		return mSensorProxy.registerSensor(portIndex, typeIndex);
	}
	@Override
	public XSensorInfo sensorRegisterButton(int sessionId, int buttonTypeIndex) {
		return mSensorProxy.registerButton(buttonTypeIndex);
	}
	@Override
	public void sensorSwitchLightOn(int sessionId, int portIndex) {
		mSensorProxy.switchLightOn(portIndex);
	}
	@Override
	public void sensorSwitchLightOff(int sessionId, int portIndex) {
		mSensorProxy.switchLightOff(portIndex);
	}
	@Override
	public float[] sensorGetValues(int sessionId) {
		return mSensorProxy.getMeasuredValues();
	}
	// display methods
	@Override
	public void displayRefresh(int sessionId) {
		// Display, sound and console calls ignore the session id and act on the components of the
		// single session created with this instance.
		mDisplay.refresh();
	}
	@Override
	public void displayClear(int sessionId) {
		mDisplay.clear();
	}
	@Override
	public void displayClear(int sessionId, int row) {
		mDisplay.clear(row);
	}
	@Override
	public void displayClear(int sessionId, int x, int y, int width) {
		mDisplay.clear(x, y, width);
	}
	@Override
	public void displayDraw(int sessionId, char array, int row, int col) {
		mDisplay.draw(array, row, col);
	}
	@Override
	public void displayDraw(int sessionId, int data, int row, int col) {
		mDisplay.draw(data, row, col);
	}
	@Override
	public void displayDraw(int sessionId, int data, int row, int col, int precision) {
		mDisplay.draw(data, row, col, precision);
	}
	@Override
	public void displayDraw(int sessionId, float data, int row, int col) {
		mDisplay.draw(data, row, col);
	}
	@Override
	public void displayDraw(int sessionId, String data, int row, int col) {
		mDisplay.draw(data, row, col);
	}
	@Override
	public void displayDraw(int sessionId, String data, int row, int col, boolean left) {
		mDisplay.draw(data, row, col, left);
	}
	// sound methods
	@Override
	public int soundGetVolume(int sessionId) {
		return mSpeaker.getVolume();
	}
	@Override
	public void soundSetVolume(int sessionId, int vol) {
		mSpeaker.setVolume(vol);
	}
	@Override
	public int soundBeep(int sessionId) {
		return mSpeaker.beep();
	}
	@Override
	public int soundTwoBeeps(int sessionId) {
		return mSpeaker.twoBeeps();
	}
	@Override
	public int soundBeepSequence(int sessionId) {
		return mSpeaker.beepSequence();
	}
	@Override
	public int soundBeepSequenceUp(int sessionId) {
		return mSpeaker.beepSequenceUp();
	}
	@Override
	public int soundBuzz(int sessionId) {
		return mSpeaker.buzz();
	}
	@Override
	public void soundTone(int sessionId, int hz, int duration) {
		mSpeaker.tone(hz, duration);
	}
	@Override
	public void soundTone(int sessionId, int hz, int duration, int volume) {
		mSpeaker.tone(hz, duration, volume);
	}
	@Override
	public void soundNote(int sessionId, int noteIndex, int octave, int duration) {
		mSpeaker.note(ESound.values()[noteIndex], octave, duration);
	}
	// console methods
	@Override
	public void consoleOpen(int sessionId) {
		mConsole.open();
	}
	@Override
	public void consoleClose(int sessionId) {
		mConsole.close();
	}
	@Override
	public void consolePrint(int sessionId, String text) {
		mConsole.print(text);
	}
	@Override
	public void consolePrintln(int sessionId, String text) {
		mConsole.println(text);
	}
	// motor methods
	@Override
	public float motorGetMaxSpeed(int sessionId, int motorPortIndex){
		// Motor port indices are EMotorPort ordinals.
		return mRobot.getMotorSet().getMotor(EMotorPort.values()[motorPortIndex]).getMaxSpeed();
	}
	@Override
	public void motorStartControl(int sessionId, int motorPortIndex) {
		mRobot.getMotorSet().getMotor(EMotorPort.values()[motorPortIndex]).startControl();
	}
	@Override
	public void motorSetToFloatMode(int sessionId, int motorPortIndex) {
		mRobot.getMotorSet().getMotor(EMotorPort.values()[motorPortIndex]).setToFloatMode();
	}
	@Override
	public float[] motorGetPIDParameters(int sessionId, int motorPortIndex) {
		return mRobot.getMotorSet().getMotor(EMotorPort.values()[motorPortIndex]).getPIDParameters();
	}
	@Override
	public float[] motorGetTachoCounts(int sessionId) {
		return mRobot.getMotorSet().getTachoCounts();
	}
	@Override
	public void motorSetAllPowerData(int sessionId, float[] powers) {
		// powers is indexed by port ordinal, so it needs at least one entry per EMotorPort
		// constant.
		for (EMotorPort port : EMotorPort.values()) {
			mRobot.getMotorSet().getMotor(port).setPower(powers[port.ordinal()]);
		}
	}
	// robot methods
	@Override
	public float robotGetDefaultTrackWidth(int sessionId) {
		return mRobot.getDefaultTrackWidth();
	}
	@Override
	public float robotGetDefaultWheelDiameter(int sessionId) {
		return mRobot.getDefaultWheelDiameter();
	}
	@Override
	public void robotSetTrackWidth(int sessionId, float trackWidth) {
		mRobot.setTrackWidth(trackWidth);
	}
	@Override
	public void robotSetWheelDiameter(int sessionId, float wheelDiameter) {
		mRobot.setWheelDiameter(wheelDiameter);
	}
	@Override
	public void robotSetMotors(int sessionId, int leftMotorPortIndex, int rightMotorPortIndex) {
		mRobot.setMotors(EMotorPort.values()[leftMotorPortIndex],
				EMotorPort.values()[rightMotorPortIndex]);
	}
	
	//-------------------------------------- private classes ------------------------------------//
	
	private static class OutErrStreamDrain implements Runnable {

		/**
		 * Guarded by the drain's monitor: stop writes it and the drain loop reads it, both while
		 * holding the lock.
		 */
		private boolean mStop = false;

		synchronized void stop() {
			mStop = true;
			// Wakes the timed wait at once, so the loop ends without running out its 10 ms.
			this.notifyAll();
		}
		
		@Override
		public void run() {
			// while running, this thread gets all streams sent to System.out and System.err and
			// makes it disappear by popping it without doing anything with it
			PrintStream sysout = System.out, syserr = System.err;
			InputStream out, err;
			try {
				// Text printed to System.out is written into this pipe and read back from out; a
				// writer blocks once the pipe's buffer is full, so the loop below keeps printing
				// threads moving.
				PipedOutputStream poutside = new PipedOutputStream();
				out = new PipedInputStream(poutside);
				System.setOut(new PrintStream(poutside));

				PipedOutputStream perrside = new PipedOutputStream();
				err = new PipedInputStream(perrside);
				System.setErr(new PrintStream(perrside));
			} catch (IOException e) {
				 System.setOut(sysout);
				 System.setErr(syserr);
				 return;
			}

			try {
				synchronized(this) {
					// Every 10 ms all bytes available on both pipes are read and discarded; wait
					// releases the monitor so stop can take it.
					while (!mStop) {
						while (out.available() > 0)
							out.read(); // pops out the data
						while (err.available() > 0)
							err.read(); // pops out the data
						this.wait(10);
					}
				}
			} catch (IOException | InterruptedException e) {
			}
			 // Restored after the loop ends by stop, an I/O error or an interrupt, which is what
			 // stopOutErrStreamDrain's join waits for.
			 System.setOut(sysout);
			 System.setErr(syserr);
		}
		
	}
}
