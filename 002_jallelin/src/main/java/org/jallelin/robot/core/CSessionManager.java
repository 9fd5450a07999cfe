package org.jallelin.robot.core;

/**
 * Organizes the start, pause, stop, resume and termination of threads 
 * running sessions for various basic modules.
 * 
 * @see CMotor
 * @see CSensor
 */

public class CSessionManager {

	public static void initSession() {
		CMotor.initSession();
		CPilot.initSession();
		CEventDispatcher.initSession();
		CSensor.initSession();
	}
	
	public static void startSession() {
		CMotor.startSession();
		// The dispatcher starts and resumes before sensor updates, and pauses or stops after them,
		// so it is never halted while sensor updates still run.
		CEventDispatcher.startSession();
		CSensor.startSession();
	}
	
	public static void pauseSession() {
		CMotor.pauseSession();
		CSensor.pauseSession();
		CEventDispatcher.pauseSession();
	}
	
	public static void resumeSession() {
		CMotor.resumeSession();
		CEventDispatcher.resumeSession();
		CSensor.resumeSession();
	}
	
	public static void stopSession() {
		CMotor.stopSession();
		CSensor.stopSession();
		CEventDispatcher.stopSession();
	}
	
	public static void terminateSession() {
		CMotor.terminateSession();
		CSensor.terminateSession();
		CEventDispatcher.terminateSession();
	}	

}
