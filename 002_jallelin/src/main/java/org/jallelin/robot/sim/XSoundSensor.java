package org.jallelin.robot.sim;

import org.jallelin.robot.defs.ESensorType;

public class XSoundSensor extends BSensor {

    // A sound sensor can be used to measure the loudness of the
    // room/environment in which the sensor is located.

    double mLastUpdateTime = -1; // nanotime / 1e9
    float mValue = 0; // between 0 and 100
    XSoundscape mSoundscape;

    // --------------------------------
    // Basics
    // --------------------------------

    XSoundSensor(XRobot parent) {
	super(parent);
	buildGraphics();
    }

    private void buildGraphics() {
    }

    // --------------------------------
    // Getter and Setter
    // --------------------------------

    @Override
    public ESensorType getType() {
	return ESensorType.SOUND_SENSOR;
    }

    // --------------------------------
    // BObject Implementation
    // --------------------------------

    @Override
    public synchronized float getValue(XSensorRef ref) {
	// Robot time converted from nanoseconds to seconds.
	final double now = 1e-9 * mSession.nanoTimeRobot();
	// update value every 5ms
	if (((now - mLastUpdateTime) > 0.005)) {
	    // get current level
	    mValue = mSoundscape.getSoundLevel();
	    // clamp to the percent range
	    if (mValue < 0.0F) {
		mValue = 0.0F;
	    } else if (mValue > 100.0F) {
		mValue = 100.0F;
	    }
	    // A value is reused for 5 ms of robot time. The start value of -1 makes the first read
	    // after initSession fetch a fresh level.
	    mLastUpdateTime = now;
	}
	return mValue;
    }

    @Override
    public void manageVisitor(BModelVisitor visitor) {
	visitor.visitSoundSensor(this);
    }

    @Override
    public void initSession() {
	// initSession must run before getValue, which dereferences mSoundscape.
	mSoundscape = XSimulationModel.getSoundscape();
	mLastUpdateTime = -1;
	mValue = 0.0f;
    }

}
