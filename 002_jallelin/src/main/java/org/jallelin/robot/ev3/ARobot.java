/*
 * Singleton robot adapter that supplies a fixed default track width of 12.1 and wheel diameter of
 * 5.5; the setters store nothing, so the getters keep returning these values.
 */
package org.jallelin.robot.ev3;

import org.jallelin.robot.defs.EMotorPort;
import org.jallelin.robot.defs.IRobotAdapter;

public class ARobot implements IRobotAdapter {
	private final static float TRACK_WIDTH_DEFAULT = 12.1f;
	private final static float WHEEL_DIAMETER_DEFAULT = 5.5f;
	
	private final static ARobot sRobot = new ARobot();
	
	static IRobotAdapter getAdapter() {
		return sRobot;
	}
	
	private ARobot() {
	}
	
	@Override
	public float getDefaultTrackWidth() {
		return TRACK_WIDTH_DEFAULT;
	}
	
	@Override
	public float getDefaultWheelDiameter() {
		return WHEEL_DIAMETER_DEFAULT;
	}

	@Override
	public void setTrackWidth(float trackWidth) {
	}

	@Override
	public void setWheelDiameter(float wheelDiameter) {
	}

	@Override
	public void setMotors(EMotorPort left, EMotorPort right) {
	}
}
