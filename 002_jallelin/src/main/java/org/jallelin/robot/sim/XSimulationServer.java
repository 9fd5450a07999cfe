package org.jallelin.robot.sim;

import java.net.MalformedURLException;
import java.rmi.Naming;
import java.rmi.NoSuchObjectException;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.server.UnicastRemoteObject;

/**
 * RMI server object that robot processes call when the robot runs in its own process. It is
 * exported on Env.RMI_PORT and bound under Env.RMI_SERVER. Every remote method passes its
 * arguments unchanged to the wrapped XSimulation and returns its result, so argument rules and
 * side effects are those of XSimulation.
 */
public class XSimulationServer extends UnicastRemoteObject implements
	ISimulationServer {

    /**
     * This class defines the server object that is used by the robot process
     * when running in a separate process. It is an RMI interface to the clients.
     * 
     */
    private static final long serialVersionUID = 8277892480130009004L;

    private final XSimulation mSimulation;
    
    /*
     * when robot runs in separate process, create the registry.
     */
    static {
	// Runs once, when the class is loaded and before any instance is built, so the registry exists
	// before the constructor's rebind. Any failure here is ignored. If no registry can be reached,
	// the first sign of it is a RemoteException from the constructor.
	if (Env.ROBOT_RUNS_IN_SEPARATE_PROCESS) {
	    try {
		LocateRegistry.createRegistry(Env.RMI_PORT);
	    } catch (Exception e) {}
	}
    }

    XSimulationServer(XSimulation simulation) throws RemoteException {
	// Exports this object on the same port as the registry, so clients need only that one port.
	super(Env.RMI_PORT);
	this.mSimulation = simulation;
	try {
	    // Rebind replaces whatever is already bound under this name, so the latest server always
	    // takes over the name. A RemoteException passes to the caller. A malformed URL can only
	    // come from the Env.RMI_SERVER value itself, so it is reported as an InternalError.
	    Naming.rebind(Env.RMI_SERVER, this);
	} catch (MalformedURLException e) {
	    throw new InternalError("Internal error in XSimulationServer: Malformed URL "
		    + Env.RMI_SERVER);
	}
    }
    
    /**
     * Any failure, including NotBoundException when nothing is bound under the name, prints the
     * trace and ends the whole process with status 1. A second call after a successful unbind
     * therefore exits the JVM.
     */
    void unbind() {
	try {
	    Naming.unbind(Env.RMI_SERVER);
	} catch (RemoteException | MalformedURLException | NotBoundException e) {
	    e.printStackTrace();
	    System.exit(1);
	}
    }
    
    /**
     * call UnicastRemoteObject.unexportObject()
     */
    void terminate() {
	try {
	    // Force is true, so the object stops taking calls even while remote calls are still
	    // running. An object that is already unexported raises NoSuchObjectException, which is
	    // ignored, so repeated calls do no harm.
	    UnicastRemoteObject.unexportObject(this, true);
	} catch (NoSuchObjectException e) {}
    }
    
    // methods called by remote clients (robot processes)

    @Override
    public String simulationGetUUID() throws RemoteException {
	return mSimulation.simulationGetUUID();
    }
    
    @Override
    public boolean sessionSuspendRobotThreadIsEnabled(int side) throws RemoteException {
	return mSimulation.sessionSuspendRobotThreadIsEnabled(side);
    }

    @Override
    public long[] sessionGetData(int side) throws RemoteException {
	// RMI serializes the returned array, so the client gets its own copy and changes on either
	// side are not shared.
	return mSimulation.sessionGetData(side);
    }

    @Override
    public void sessionResetPreferences(int side) throws RemoteException {
	mSimulation.sessionResetPreferences(side);
    }

    @Override
    public void sessionImportPreferences(int side, String path) throws RemoteException {
	mSimulation.sessionImportPreferences(side, path);
    }

    @Override
    public void sessionImportPreferencesByClass(int side, String className)
	    throws RemoteException {
	mSimulation.sessionImportPreferencesByClass(side, className);
    }

    @Override
    public void sessionInit(int side) throws RemoteException {
	mSimulation.sessionInit(side);
    }

    @Override
    public void sessionStart(int side) throws RemoteException {
	mSimulation.sessionStart(side);
    }

    @Override
    public void sessionStop(int side) throws RemoteException {
	mSimulation.sessionStop(side);
    }
    
    @Override
    public void sessionComplete(int side) throws RemoteException {
	mSimulation.sessionComplete(side);
    }

    @Override
    public void sessionTerminate(int side) throws RemoteException {
	mSimulation.sessionTerminate(side);
    }
    
    @Override
    public void sessionRobotExecutionEnded(int side) throws RemoteException {
	mSimulation.sessionRobotExecutionEnded(side);
    }

    @Override
    public void sessionPressButton(int side, int count, int code) throws RemoteException {
	mSimulation.sessionPressButton(side, count, code);
    }

    @Override
    public void sessionClap(int side) throws RemoteException {
	mSimulation.sessionClap(side);
    }
    
    @Override
    public void sessionSetNoiseLevel(int level) throws RemoteException {
	mSimulation.sessionSetNoiseLevel(level);
    }

    @Override
    public XSensorInfo sensorRegisterSensor(int side, int portIndex, int type)
	    throws RemoteException {
	return mSimulation.sensorRegisterSensor(side, portIndex, type);
    }
    
    @Override
    public XSensorInfo sensorRegisterButton(int side, int buttonId) throws RemoteException {
	return mSimulation.sensorRegisterButton(side, buttonId);
    }

    @Override
    public void sensorSwitchLightOn(int side, int portIndex) throws RemoteException {
	mSimulation.sensorSwitchLightOn(side, portIndex);
    }

    @Override
    public void sensorSwitchLightOff(int side, int portIndex) throws RemoteException {
	mSimulation.sensorSwitchLightOff(side, portIndex);
    }

    @Override
    public float[] sensorGetValues(int side) throws RemoteException {
	return mSimulation.sensorGetValues(side);
    }

    @Override
    public void displayRefresh(int side) throws RemoteException {
	mSimulation.displayRefresh(side);
    }

    @Override
    public void displayClear(int side) throws RemoteException {
	mSimulation.displayClear(side);
    }
    
    @Override
    public void displayClear(int side, int line) throws RemoteException {
	mSimulation.displayClear(side, line);
    }


    @Override
    public void displayClear(int side, int x, int y, int dim) throws RemoteException {
	mSimulation.displayClear(side, x, y, dim);	
    }

    @Override
    public void displayDraw(int side, char c, int x, int y) throws RemoteException {
	mSimulation.displayDraw(side, c, x, y);
    }

    @Override
    public void displayDraw(int side, int x, int y, int dim) throws RemoteException {
	mSimulation.displayDraw(side, x, y, dim);
    }

    @Override
    public void displayDraw(int side, int x, int y, int width, int height)
	    throws RemoteException {
	mSimulation.displayDraw(side, x, y, width, height);
    }

    @Override
    public void displayDraw(int side, float v, int x, int y) throws RemoteException {
	mSimulation.displayDraw(side, v, x, y);
    }

    @Override
    public void displayDraw(int side, String s, int x, int y) throws RemoteException {
	mSimulation.displayDraw(side, s, x, y);
    }

    @Override
    public void displayDraw(int side, String s, int x, int y, boolean inv)
	    throws RemoteException {
	mSimulation.displayDraw(side, s, x, y, inv);
    }

    @Override
    public int soundGetVolume(int side) throws RemoteException {
	return mSimulation.soundGetVolume(side);
    }

    @Override
    public void soundSetVolume(int side, int volume) throws RemoteException {
	mSimulation.soundSetVolume(side, volume);
    }

    @Override
    public int soundBeep(int side) throws RemoteException {
	return mSimulation.soundBeep(side);
    }

    @Override
    public int soundTwoBeeps(int side) throws RemoteException {
	return mSimulation.soundTwoBeeps(side);
    }

    @Override
    public int soundBeepSequence(int side) throws RemoteException {
	return mSimulation.soundBeepSequence(side);
    }

    @Override
    public int soundBeepSequenceUp(int side) throws RemoteException {
	return mSimulation.soundBeepSequenceUp(side);
    }

    @Override
    public int soundBuzz(int side) throws RemoteException {
	return mSimulation.soundBuzz(side);
    }

    @Override
    public void soundTone(int side, int frequency, int duration)
	    throws RemoteException {
	mSimulation.soundTone(side, frequency, duration);
    }

    @Override
    public void soundTone(int side, int frequency, int duration, int volume)
	    throws RemoteException {
	mSimulation.soundTone(side, frequency, duration, volume);
    }

    @Override
    public void soundNote(int side, int noteFrequency, int noteDuration,
	    int intensity) throws RemoteException {
	mSimulation.soundNote(side, noteFrequency, noteDuration, intensity);
    }

    @Override
    public void consoleOpen(int side) throws RemoteException {
	mSimulation.consoleOpen(side);
    }

    @Override
    public void consoleClose(int side) throws RemoteException {
	mSimulation.consoleClose(side);
    }

    @Override
    public void consolePrint(int side, String s) throws RemoteException {
	mSimulation.consolePrint(side, s);
    }

    @Override
    public void consolePrintln(int side, String s) throws RemoteException {
	mSimulation.consolePrintln(side, s);
    }

    @Override
    public float motorGetMaxSpeed(int side, int motorId) throws RemoteException {
	return mSimulation.motorGetMaxSpeed(side, motorId);
    }

    @Override
    public void motorStartControl(int side, int motorIndex) throws RemoteException {
	mSimulation.motorStartControl(side, motorIndex);
    }

    @Override
    public void motorSetToFloatMode(int side, int motorIndex) throws RemoteException {
	mSimulation.motorSetToFloatMode(side, motorIndex);
    }
    
    @Override
    public float[] motorGetPIDParameters(int side, int motorIndex) throws RemoteException {
	return mSimulation.motorGetPIDParameters(side, motorIndex);
    }
    
    @Override
    public float[] motorGetTachoCounts(int side) throws RemoteException {
	return mSimulation.motorGetTachoCounts(side);
    }

    @Override
    public void motorSetAllPowerData(int side, float[] powerData)
	    throws RemoteException {
	// powerData arrives here deserialized, so it is a copy separate from the client's array.
	mSimulation.motorSetAllPowerData(side, powerData);
    }

    @Override
    public float robotGetDefaultTrackWidth(int side) throws RemoteException {
	return mSimulation.robotGetDefaultTrackWidth(side);
    }

    @Override
    public float robotGetDefaultWheelDiameter(int side) throws RemoteException {
	return mSimulation.robotGetDefaultWheelDiameter(side);
    }

    @Override
    public void robotSetTrackWidth(int side, float trackWidth)
	    throws RemoteException {
	mSimulation.robotSetTrackWidth(side, trackWidth);
    }

    @Override
    public void robotSetWheelDiameter(int side, float wheelDiameter)
	    throws RemoteException {
	mSimulation.robotSetWheelDiameter(side, wheelDiameter);
    }

    @Override
    public void robotSetMotors(int side, int leftMotor, int rightMotor)
	    throws RemoteException {
	mSimulation.robotSetMotors(side, leftMotor, rightMotor);
    }
    
}
