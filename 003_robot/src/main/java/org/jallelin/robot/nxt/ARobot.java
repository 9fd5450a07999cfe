/*
 * One shared robot adapter for the NXT package, handed out through the package-private getAdapter.
 * It reports fixed default values for wheelbase and wheel diameter.
 */
package org.jallelin.robot.nxt;

import org.jallelin.robot.defs.EMotorPort;
import org.jallelin.robot.defs.IRobotAdapter;

public class ARobot implements IRobotAdapter {
	//===== Static =====
	
	private static final float WHEELBASE_DEFAULT = 11.2f;
	private static final float WHEEL_DIAMETER_DEFAULT = 5.6f;
	
	/**
	 * Created eagerly when the class loads; the private constructor keeps it the only instance.
	 */
	private static final ARobot sRobot = new ARobot();
	
	static IRobotAdapter getAdapter() {
		return sRobot;
	}
	
	//===== Methods =====
	
	private ARobot() {}
	
	@Override
	public float getDefaultWheelbase() {
		return WHEELBASE_DEFAULT;
	}

	@Override
	public float getDefaultWheelDiameter() {
		return WHEEL_DIAMETER_DEFAULT;
	}
	
	@Override
	public void setWheelbase(float wheelbase) {
		
	}
	
	@Override
	public void setWheelDiameter(float diameter) {
		
	}

	@Override
	public void setMotors(EMotorPort leftPort, EMotorPort rightPort) {
		
	}
}
