/*
 * Serializable holder for four sensor settings given to its constructor: a port id, a sensor type
 * id, an integer factor and a light flag, kept in package-visible fields.
 */
package org.jallelin.robot.sim;

import java.io.Serializable;

class XSensorInfo implements Serializable {
    private static final long serialVersionUID = 8872603203894025766L;
    boolean mHasLight;
    int mPortID;
    int mSensorTypeID;
    int mUpdatePeriodProlongationFactor;

    XSensorInfo(int portID, int sensorTypeID, int updatePeriodProlongationFactor, boolean hasLight) {
        this.mPortID = portID;
        this.mSensorTypeID = sensorTypeID;
        this.mUpdatePeriodProlongationFactor = updatePeriodProlongationFactor;
        this.mHasLight = hasLight;
    }
}
