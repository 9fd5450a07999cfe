package org.jallelin.robot.de;

/**
 * Schnittstelle für Sensorbeobachter.
 * <p>
 * Sensorbeobachter sind Objekte, welche Ereignisse eines Sensors gemeldet bekommen.
 * </p>
 */
public interface ISensorbeobachter {

    /**
     * Meldet ein Ereignis des Sensors.
     * @param pSensor                       auslösender Sensor
     * @param pMesswert                     Messwert
     * @param pAenderungsrate               Änderungsrate
     * @param pFiltertoleranzMesswert       Filtertoleranz des Messwertes
     * @param pFiltertoleranzAenderungsrate Filtertoleranz der Änderungsrate
     */
    public void registriereEreignis(
            ISensor pSensor,
            float pMesswert,
            float pAenderungsrate,
            float pFiltertoleranzMesswert,
            float pFiltertoleranzAenderungsrate);
}
