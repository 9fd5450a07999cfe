package org.jallelin.robot.en;

/**
 * This enumeration identifies the four buttons that you may choose with
 * methods that create touch sensors.
 * 
 *
 */
public enum EButton {
	/**
	 * Keep the EButtonType order, which its javadoc requires to be the same sequence.
	 */
	ENTER,
	ESCAPE,
	LEFT,
	RIGHT
}
