/*
 * Wraps one brick button as a touch-type sensor whose value is 1 while held and 0 otherwise.
 */
package org.jallelin.robot.nxt;

import lejos.nxt.Button;

import org.jallelin.robot.defs.D;
import org.jallelin.robot.defs.EButtonType;
import org.jallelin.robot.defs.ESensorType;

public class AButton extends ASensor {
	
	private Button mButton;
	
	public AButton(final EButtonType buttonType) {
		// Port IDs continue past the sensor ports: the button's enum ordinal is added to
		// D.SENSOR_PORT_NUMBER.
		mPortID = D.SENSOR_PORT_NUMBER + buttonType.ordinal();
		mType = ESensorType.TOUCH_SENSOR;
		
		// setup the right button
		switch (buttonType) {
		case ENTER:
			mButton = Button.ENTER;
			break;
		case ESCAPE:
			mButton = Button.ESCAPE;
			break;
		case LEFT:
			mButton = Button.LEFT;
			break;
		case RIGHT:
			mButton = Button.RIGHT;
			break;
		}
	}
	
	@Override
	public float getValue() {
		return mButton.isDown() ? 1.0f : 0.0f;
	}
}
