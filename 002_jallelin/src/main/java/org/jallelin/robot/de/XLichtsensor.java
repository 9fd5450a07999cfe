package org.jallelin.robot.de;

import org.jallelin.robot.defs.ESensorType;

/**
 * Steuerung des Lichtsensors.
 * <p>
 * Über Objekte vom Typ dieses Interface verfügt jeder Robotertyp.
 * </p>
 */
class XLichtsensor extends XSensor implements ILichtsensor {

    // Konstruktor

    /**
     * Konstruktor.
     *
     * @param pSensoranschluss Sensoranschluss
     */
    XLichtsensor(final ESensoranschluss pSensoranschluss) {
        // Fixes the sensor type to LIGHT_SENSOR; mSensor, used below, is inherited from XSensor.
        super(pSensoranschluss, ESensorType.LIGHT_SENSOR);
    }

    // Methoden

    @Override
    public void schalteLichtEin() {
        mSensor.lightOn();
    }

    @Override
    public void schalteLichtAus() {
        mSensor.lightOff();
    }

}
