/*
 * Supplies one shared robot adapter that reports a fixed default track width of 11.2 and wheel
 * diameter of 5.6. The setters and motor assignment accept values but store nothing, so the
 * reported defaults never change.
 */
package org.jallelin.robot.nxt;

import org.jallelin.robot.defs.EMotorPort;
import org.jallelin.robot.defs.IRobotAdapter;

public class ARobot implements IRobotAdapter {
	
	private static final float TRACK_WIDTH_DEFAULT = 11.2f;
	private static final float WHEEL_DIAMETER_DEFAULT = 5.6f;
	
	private static final ARobot sRobot = new ARobot();
	
	static IRobotAdapter getAdapter() {
		return sRobot;
	}
	
	private ARobot() {
		// Empty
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
	public void setTrackWidth(final float trackWidth) {
		/* empty */
	}

	@Override
	public void setWheelDiameter(final float wheelDiameter) {
		/* empty */
	}

	@Override
	public void setMotors(final EMotorPort leftMotor, final EMotorPort rightMotor) {
		/* empty */
	}
}
