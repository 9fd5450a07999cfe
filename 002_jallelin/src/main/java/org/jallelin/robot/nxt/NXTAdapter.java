/*
 * Serves as the entry point to the NXT platform: a single factory instance hands out adapters for
 * robot, motors, sensors, buttons, sound, display, timer and console. Most getters return
 * instances shared by the adapter classes, while sensor and button requests build new adapters per
 * call, except for the shared invalid sensor. No session adapter exists here, so getSessionAdapter
 * returns null and callers must handle that.
 */
package org.jallelin.robot.nxt;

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

public class NXTAdapter {
	
	private static final IAdapterFactory sFactory = new Factory();
	
	public static IAdapterFactory getAdapterFactory() {
		return sFactory;
	}
	
	/**
	 * Its private constructor means only NXTAdapter creates it, through sFactory.
	 */
	static class Factory implements IAdapterFactory {
		
		private Factory() {
			// Empty
		}

		@Override
		public IRobotAdapter getRobotAdapter() {
			return ARobot.getAdapter();
		}

		@Override
		public IMotorAdapter getMotorAdapter(final EMotorPort motorPort) {
			// Each port yields the same motor adapter on every call.
			return AMotor.getMotor(motorPort);
		}

		@Override
		public ISensorAdapter getSensorAdapter(final ESensorPort sensorPort, final ESensorType sensorType) {
			return ASensor.getSensorAdapter(sensorPort, sensorType);
		}
		
		@Override
		public ISensorAdapter getButtonAdapter(EButtonType buttonType) {
			return ASensor.getButtonAdapter(buttonType);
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
			return null;
		}
	}
}
