/*
 * Provides one shared adapter instance, reachable only from this package, that reports fixed
 * default track width and wheel diameter values.
 */
package org.jallelin.robot.nxt;

import org.jallelin.robot.defs.EMotorPort;
import org.jallelin.robot.defs.IRobotAdapter;

public class ARobot implements IRobotAdapter {
    private static final float TRACK_WIDTH_DEFAULT = 11.2f;
    private static final float WHEEL_DIAMETER_DEFAULT = 5.6f;
    
    /**
     * Created once when the class loads; the private constructor keeps it the only instance.
     */
    private static final ARobot sRobot = new ARobot();
    
    /**
     * Package-private, so only code in this package can obtain the adapter.
     */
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
	public void setTrackWidth(float width) {
	}

	@Override
	public void setWheelDiameter(float diameter) {
	}

	@Override
	public void setMotors(EMotorPort leftMotor, EMotorPort rightMotor) {
	}
}
