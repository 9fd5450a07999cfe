/*
 * Lets a robot program running in another process drive the simulation over Java RMI. The static
 * block creates a registry on Env.RMI_PORT, but only when the robot runs in a separate process.
 * The constructor then exports this object on the same port and binds it under Env.RMI_SERVER.
 * unbind() removes the name and terminate() withdraws the exported object. Every remote method
 * passes its arguments unchanged to the single XSimulation held in mSimulation and returns its
 * result. RMI may dispatch calls on several threads at once, so the forwarded XSimulation methods
 * must cope with concurrent calls.
 */
package org.jallelin.robot.sim;

import java.net.MalformedURLException;
import java.rmi.Naming;
import java.rmi.NoSuchObjectException;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.server.UnicastRemoteObject;

/**
 * Extending UnicastRemoteObject means the superclass constructor exports the object, so it can
 * receive remote calls as soon as it is bound.
 */
public class XSimulationServer extends UnicastRemoteObject implements
	ISimulationServer {

    /**
     * This class defines the server object that is used by the robot process
     * when running in a separate process. It is an RMI interface to the clients.
     * 
     */
    private static final long serialVersionUID = 8277892480130009004L;

    /**
     * Fixed at construction, this is the only target of every forwarded call.
     */
    private final XSimulation mSimulation;
    
    /*
     * when robot runs in separate process, create the registry.
     */
    static {
	// Runs once, when the class is initialised, which is before the first constructor call and so
	// before the rebind that needs a registry.
	if (Env.ROBOT_RUNS_IN_SEPARATE_PROCESS) {
	    try {
		// Any failure here is swallowed, for example a registry already existing on this port. If
		// no registry is then reachable, the rebind in the constructor throws a RemoteException to
		// the caller.
		LocateRegistry.createRegistry(Env.RMI_PORT);
	    } catch (Exception e) {}
	}
    }

    /**
     * Package-private, so only code in this package creates the server. Any RemoteException from
     * exporting or binding propagates to that code.
     */
    XSimulationServer(XSimulation simulation) throws RemoteException {
	// Exports on the same port as the registry, which is why the port must match the static block.
	super(Env.RMI_PORT);
	this.mSimulation = simulation;
	try {
	    // rebind, unlike bind, replaces any existing binding under this name, so a stale entry
	    // left in the registry does not make startup fail.
	    Naming.rebind(Env.RMI_SERVER, this);
	} catch (MalformedURLException e) {
	    // A bad URL is a configuration error rather than a runtime condition, so it is turned into
	    // an unchecked Error instead of a checked exception.
	    throw new InternalError("Internal error in XSimulationServer: Malformed URL "
		    + Env.RMI_SERVER);
	}
    }
    
    /**
     * Removes only the registry name, so new clients can no longer look the server up. Stubs
     * already held by clients keep working until terminate() unexports the object.
     */
    void unbind() {
	try {
	    Naming.unbind(Env.RMI_SERVER);
	} catch (RemoteException | MalformedURLException | NotBoundException e) {
	    // Any failure, including the name not being bound, prints the trace and ends the whole JVM
	    // with status 1.
	    e.printStackTrace();
	    System.exit(1);
	}
    }
    
    /**
     * call UnicastRemoteObject.unexportObject()
     */
    void terminate() {
	try {
	    // With force set to true the object is unexported even while calls are pending or running.
	    // NoSuchObjectException means it was not exported, for example after a second terminate(),
	    // so ignoring it makes repeated calls harmless.
	    UnicastRemoteObject.unexportObject(this, true);
	} catch (NoSuchObjectException e) {}
    }
    
    // methods called by remote clients (robot processes)

    @Override
    public String simulationGetUUID() throws RemoteException {
	// The returned String is serialized back to the calling process.
	return mSimulation.simulationGetUUID();
    }
    
    @Override
    public boolean sessionSuspendRobotThreadIsEnabled(int sessionId) throws RemoteException {
	return mSimulation.sessionSuspendRobotThreadIsEnabled(sessionId);
    }

    @Override
    public long[] sessionGetData(int sessionId) throws RemoteException {
	// RMI marshals the array by value, so a remote caller gets its own copy, and changing it does
	// not affect the simulation's data.
	return mSimulation.sessionGetData(sessionId);
    }

    @Override
    public void sessionResetPreferences(int sessionId) throws RemoteException {
	mSimulation.sessionResetPreferences(sessionId);
    }

    @Override
    public void sessionImportPreferences(int sessionId, String path) throws RemoteException {
	mSimulation.sessionImportPreferences(sessionId, path);
    }

    @Override
    public void sessionImportPreferencesByClass(int sessionId, String className)
	    throws RemoteException {
	mSimulation.sessionImportPreferencesByClass(sessionId, className);
    }

    @Override
    public void sessionInit(int sessionId) throws RemoteException {
	mSimulation.sessionInit(sessionId);
    }

    @Override
    public void sessionStart(int sessionId) throws RemoteException {
	mSimulation.sessionStart(sessionId);
    }

    @Override
    public void sessionStop(int sessionId) throws RemoteException {
	mSimulation.sessionStop(sessionId);
    }
    
    @Override
    public void sessionComplete(int sessionId) throws RemoteException {
	mSimulation.sessionComplete(sessionId);
    }

    @Override
    public void sessionTerminate(int sessionId) throws RemoteException {
	mSimulation.sessionTerminate(sessionId);
    }
    
    @Override
    public void sessionRobotExecutionEnded(int sessionId) throws RemoteException {
	mSimulation.sessionRobotExecutionEnded(sessionId);
    }

    @Override
    public void sessionPressButton(int sessionId, int buttonTypeIndex, int durationMillis) throws RemoteException {
	mSimulation.sessionPressButton(sessionId, buttonTypeIndex, durationMillis);
    }

    /**
     * Unlike most methods, this one and sessionSetNoiseLevel take no session id, so the level is
     * passed on without naming a session.
     */
    @Override
    public void sessionClap(int level) throws RemoteException {
	mSimulation.sessionClap(level);
    }
    
    @Override
    public void sessionSetNoiseLevel(int level) throws RemoteException {
	mSimulation.sessionSetNoiseLevel(level);
    }

    @Override
    public XSensorInfo sensorRegisterSensor(int sessionId, int portIndex, int type)
	    throws RemoteException {
	// The returned XSensorInfo is marshalled to the client, so it must be Serializable or itself a
	// remote object.
	return mSimulation.sensorRegisterSensor(sessionId, portIndex, type);
    }
    
    @Override
    public XSensorInfo sensorRegisterButton(int sessionId, int buttonId) throws RemoteException {
	return mSimulation.sensorRegisterButton(sessionId, buttonId);
    }

    @Override
    public void sensorSwitchLightOn(int sessionId, int portIndex) throws RemoteException {
	mSimulation.sensorSwitchLightOn(sessionId, portIndex);
    }

    @Override
    public void sensorSwitchLightOff(int sessionId, int portIndex) throws RemoteException {
	mSimulation.sensorSwitchLightOff(sessionId, portIndex);
    }

    @Override
    public float[] sensorGetValues(int sessionId) throws RemoteException {
	return mSimulation.sensorGetValues(sessionId);
    }

    @Override
    public void displayRefresh(int sessionId) throws RemoteException {
	mSimulation.displayRefresh(sessionId);
    }

    @Override
    public void displayClear(int sessionId) throws RemoteException {
	mSimulation.displayClear(sessionId);
    }
    
    @Override
    public void displayClear(int sessionId, int line) throws RemoteException {
	mSimulation.displayClear(sessionId, line);
    }


    @Override
    public void displayClear(int sessionId, int x, int y, int dim) throws RemoteException {
	// RMI tells overloads apart by their full signature, so each displayClear and displayDraw
	// variant is a separate remote method.
	mSimulation.displayClear(sessionId, x, y, dim);	
    }

    @Override
    public void displayDraw(int sessionId, char c, int x, int y) throws RemoteException {
	mSimulation.displayDraw(sessionId, c, x, y);
    }

    @Override
    public void displayDraw(int sessionId, int x, int y, int dim) throws RemoteException {
	mSimulation.displayDraw(sessionId, x, y, dim);
    }

    @Override
    public void displayDraw(int sessionId, int x, int y, int width, int height)
	    throws RemoteException {
	mSimulation.displayDraw(sessionId, x, y, width, height);
    }

    @Override
    public void displayDraw(int sessionId, float v, int x, int y) throws RemoteException {
	mSimulation.displayDraw(sessionId, v, x, y);
    }

    @Override
    public void displayDraw(int sessionId, String s, int x, int y) throws RemoteException {
	// String arguments arrive as deserialized copies, so a null sent by the client reaches
	// XSimulation as null.
	mSimulation.displayDraw(sessionId, s, x, y);
    }

    @Override
    public void displayDraw(int sessionId, String s, int x, int y, boolean inv)
	    throws RemoteException {
	mSimulation.displayDraw(sessionId, s, x, y, inv);
    }

    @Override
    public int soundGetVolume(int sessionId) throws RemoteException {
	return mSimulation.soundGetVolume(sessionId);
    }

    @Override
    public void soundSetVolume(int sessionId, int volume) throws RemoteException {
	mSimulation.soundSetVolume(sessionId, volume);
    }

    @Override
    public int soundBeep(int sessionId) throws RemoteException {
	return mSimulation.soundBeep(sessionId);
    }

    @Override
    public int soundTwoBeeps(int sessionId) throws RemoteException {
	return mSimulation.soundTwoBeeps(sessionId);
    }

    @Override
    public int soundBeepSequence(int sessionId) throws RemoteException {
	return mSimulation.soundBeepSequence(sessionId);
    }

    @Override
    public int soundBeepSequenceUp(int sessionId) throws RemoteException {
	return mSimulation.soundBeepSequenceUp(sessionId);
    }

    @Override
    public int soundBuzz(int sessionId) throws RemoteException {
	return mSimulation.soundBuzz(sessionId);
    }

    @Override
    public void soundTone(int sessionId, int frequency, int duration)
	    throws RemoteException {
	// The three-argument form forwards without a volume. Any default volume is chosen by
	// XSimulation, not here.
	mSimulation.soundTone(sessionId, frequency, duration);
    }

    @Override
    public void soundTone(int sessionId, int frequency, int duration, int volume)
	    throws RemoteException {
	mSimulation.soundTone(sessionId, frequency, duration, volume);
    }

    @Override
    public void soundNote(int sessionId, int noteFrequency, int noteDuration,
	    int intensity) throws RemoteException {
	mSimulation.soundNote(sessionId, noteFrequency, noteDuration, intensity);
    }

    @Override
    public void consoleOpen(int sessionId) throws RemoteException {
	mSimulation.consoleOpen(sessionId);
    }

    @Override
    public void consoleClose(int sessionId) throws RemoteException {
	mSimulation.consoleClose(sessionId);
    }

    @Override
    public void consolePrint(int sessionId, String s) throws RemoteException {
	mSimulation.consolePrint(sessionId, s);
    }

    @Override
    public void consolePrintln(int sessionId, String s) throws RemoteException {
	mSimulation.consolePrintln(sessionId, s);
    }

    @Override
    public float motorGetMaxSpeed(int sessionId, int motorId) throws RemoteException {
	return mSimulation.motorGetMaxSpeed(sessionId, motorId);
    }

    @Override
    public void motorStartControl(int sessionId, int motorIndex) throws RemoteException {
	mSimulation.motorStartControl(sessionId, motorIndex);
    }

    @Override
    public void motorSetToFloatMode(int sessionId, int motorIndex) throws RemoteException {
	mSimulation.motorSetToFloatMode(sessionId, motorIndex);
    }
    
    @Override
    public float[] motorGetPIDParameters(int sessionId, int motorIndex) throws RemoteException {
	return mSimulation.motorGetPIDParameters(sessionId, motorIndex);
    }
    
    @Override
    public float[] motorGetTachoCounts(int sessionId) throws RemoteException {
	return mSimulation.motorGetTachoCounts(sessionId);
    }

    @Override
    public void motorSetAllPowerData(int sessionId, float[] powerData)
	    throws RemoteException {
	// When called remotely, powerData is a deserialized copy, so XSimulation may keep or change it
	// without affecting the client's array.
	mSimulation.motorSetAllPowerData(sessionId, powerData);
    }

    @Override
    public float robotGetDefaultTrackWidth(int sessionId) throws RemoteException {
	return mSimulation.robotGetDefaultTrackWidth(sessionId);
    }

    @Override
    public float robotGetDefaultWheelDiameter(int sessionId) throws RemoteException {
	return mSimulation.robotGetDefaultWheelDiameter(sessionId);
    }

    @Override
    public void robotSetTrackWidth(int sessionId, float trackWidth)
	    throws RemoteException {
	mSimulation.robotSetTrackWidth(sessionId, trackWidth);
    }

    @Override
    public void robotSetWheelDiameter(int sessionId, float wheelDiameter)
	    throws RemoteException {
	mSimulation.robotSetWheelDiameter(sessionId, wheelDiameter);
    }

    @Override
    public void robotSetMotors(int sessionId, int leftMotor, int rightMotor)
	    throws RemoteException {
	// Motor choice is forwarded as two plain indices. Checking their range is left to XSimulation.
	mSimulation.robotSetMotors(sessionId, leftMotor, rightMotor);
    }
    
}
