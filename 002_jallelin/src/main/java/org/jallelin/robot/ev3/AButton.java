/*
 * Presents an EV3 brick key as a touch-type sensor: the constructor binds the leJOS key for the
 * given button type, and getValue polls it.
 */
package org.jallelin.robot.ev3;

import lejos.hardware.Button;
import lejos.hardware.Key;

import org.jallelin.robot.defs.D;
import org.jallelin.robot.defs.EButtonType;
import org.jallelin.robot.defs.ESensorType;

public class AButton extends ASensor {

	private Key mButton;
	
	public AButton(final EButtonType btnType) {
		// Button IDs are the button ordinal offset by D.SENSOR_PORT_NUMBER, while real sensors use
		// the bare port ordinal.
		mPortID = D.SENSOR_PORT_NUMBER + btnType.ordinal();
		mType = ESensorType.TOUCH_SENSOR;
		
		switch (btnType) {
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
				
			default:
				break;
		}
	}

	@Override
	public float getValue() {
		return mButton.isDown() ? 1.0f : 0.0f;
	}

}
