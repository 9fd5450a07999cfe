/*
 * Hands out the EV3 implementations of the robot adapter interfaces through one shared factory.
 * Robot, sound, display, timer and console adapters come back as the same singleton on every call,
 * motors as one instance per port, and sensors and buttons as a new object per call.
 */
package org.jallelin.robot.ev3;

import org.jallelin.robot.defs.EButtonType;
import org.jallelin.robot.defs.EMotorPort;
import org.jallelin.robot.defs.ESensorPort;
import org.jallelin.robot.defs.ESensorType;
import org.jallelin.robot.defs.IAdapterFactory;
import org.jallelin.robot.defs.IConsoleAdapter;
import org.jallelin.robot.defs.IDisplayAdapter;
import org.jallelin.robot.defs.IMotorAdapter;
import org.jallelin.robot.defs.IRobotAdapter;
import org.jallelin.robot.defs.ISensorAdapter;
import org.jallelin.robot.defs.ISessionAdapter;
import org.jallelin.robot.defs.ISoundAdapter;
import org.jallelin.robot.defs.ITimerAdapter;

public class EV3Adapter {
	
	private final static IAdapterFactory sFactory = new Factory();
	
	public static IAdapterFactory getAdapterFactory() {
		return sFactory;
	}
	
	/**
	 * The private constructor means the only instance is the one held in sFactory.
	 */
	static class Factory implements IAdapterFactory {

		private Factory() {
		}
		
		@Override
		public IRobotAdapter getRobotAdapter() {
			return ARobot.getAdapter();
		}

		@Override
		public IMotorAdapter getMotorAdapter(EMotorPort motorPort) {
			// Motors are cached by port, so repeated requests return the same object, along with
			// its tacho state.
			return AMotor.getMotor(motorPort);
		}

		@Override
		public ISensorAdapter getSensorAdapter(final ESensorPort sensorPort, final ESensorType sensorType) {
			return ASensor.getSensorAdapter(sensorPort, sensorType);
		}

		@Override
		public ISensorAdapter getButtonAdapter(final EButtonType btnType) { 
			return ASensor.getButtonAdapter(btnType);
		}
		
		@Override
		public ISensorAdapter getInvalidSensorAdapter() { 
			return ASensor.getInvalidAdapter();
		}

		@Override
		public ISoundAdapter getSoundAdapter() {
			return ASound.getAdapter();
		}

		@Override
		public IDisplayAdapter getDisplayAdapter() {
			return ADisplay.getAdapter();
		}

		@Override
		public ITimerAdapter getTimerAdapter() {
			return ATimer.getAdapter();
		}

		@Override
		public IConsoleAdapter getConsoleAdapter() {
			return AConsole.getAdapter();
		}

		@Override
		public ISessionAdapter getSessionAdapter() {
			// No session adapter is supplied; callers receive null.
			return null;
		}
		
	}
}
