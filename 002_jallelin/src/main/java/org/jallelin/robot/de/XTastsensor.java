/*
 * Touch sensor wrapper built on XSensor. One constructor takes a sensor port and uses the touch
 * type; the other takes a brick button. Every press or release query and wait goes to the
 * inherited mSensor, and the timed waits return whatever boolean mSensor reports.
 */
package org.jallelin.robot.de;

import org.jallelin.robot.defs.EButtonType;
import org.jallelin.robot.defs.ESensorType;

/*
 * XTastsensor.java
 *
 */

class XTastsensor extends XSensor implements ITastsensor {

	//
	// Constructors
	//
	XTastsensor(ESensoranschluss anschluss) {
		super(anschluss, ESensorType.TOUCH_SENSOR);
	}

	/*
	 * The values() array is used because the two enumerations correspond by
	 * their ordinal value.
	 */
	XTastsensor(ETaster taster) {
		// An ETaster ordinal of 4 or more would throw ArrayIndexOutOfBoundsException here, because
		// EButtonType has four constants.
		super(EButtonType.values()[taster.ordinal()]);
	}

	//
	// Implementation of public interface
	//
	public boolean istGedrueckt() {
		return mSensor.isPressed();
	}
	public void warteBisGedrueckt() {
		mSensor.waitUntilPressed();
	}
	public void warteBisLosgelassen() {
		mSensor.waitUntilReleased();
	}
	public boolean warteBisGedrueckt(int timeout) {
		return mSensor.waitUntilPressed(timeout);
	}
	public boolean warteBisLosgelassen(int timeout) {
		return mSensor.waitUntilReleased(timeout);
	}
	public void warteBisEreignisGedrueckt() {
		mSensor.waitForPressEvent();
	}
	public void warteBisEreignisLosgelassen() {
		mSensor.waitForReleaseEvent();
	}
	public boolean warteBisEreignisGedrueckt(int timeout) {
		return mSensor.waitForPressEvent(timeout);
	}
	public boolean warteBisEreignisLosgelassen(int timeout) {
		return mSensor.waitForReleaseEvent(timeout);
	}

}
