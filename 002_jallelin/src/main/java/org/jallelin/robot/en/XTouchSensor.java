/*
 * Touch-sensor wrapper that reuses XSensor's value, filter and listener handling and adds press
 * and release queries and waits. A port-based sensor is created with the core touch sensor type,
 * while a button-based one maps the button to a core button type by ordinal. Each method forwards
 * to the inherited core sensor.
 */
package org.jallelin.robot.en;

import org.jallelin.robot.defs.EButtonType;
import org.jallelin.robot.defs.ESensorType;

/**
 * Touch sensor class implementation.
 *
 */
class XTouchSensor extends XSensor implements ITouchSensor {
    XTouchSensor(final ESensorPort port) {
        super(port, ESensorType.TOUCH_SENSOR);
    }

    XTouchSensor(final EButton button) {
        // The ordinal mapping requires that EButton and EButtonType declare their constants in the
        // same order.
        super(EButtonType.values()[button.ordinal()]);
    }

    /* ITouchSensor interface methods. */
    @Override
    public boolean isPressed() {
        return mSensor.isPressed();
    }


    @Override
    public void waitUntilPressed() {
        mSensor.waitUntilPressed();
    }


    @Override
    public void waitUntilReleased() {
        mSensor.waitUntilReleased();
    }


    @Override
    public boolean waitUntilPressed(final int timeout) {
        // The timeout overloads return the core's boolean result.
        return mSensor.waitUntilPressed(timeout);
    }


    @Override
    public boolean waitUntilReleased(final int timeout) {
        return mSensor.waitUntilReleased(timeout);
    }


    @Override
    public void waitForPressEvent() {
        // Unlike waitUntilPressed, this calls the core's separate press-event wait.
        mSensor.waitForPressEvent();
    }


    @Override
    public void waitForReleaseEvent() {
        mSensor.waitForReleaseEvent();
    }


    @Override
    public boolean waitForPressEvent(final int timeout) {
        return mSensor.waitForPressEvent(timeout);
    }


    @Override
    public boolean waitForReleaseEvent(final int timeout) {
        return mSensor.waitForReleaseEvent(timeout);
    }
}
