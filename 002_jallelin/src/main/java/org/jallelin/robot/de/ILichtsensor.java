package org.jallelin.robot.de;

/**
 * Einstellungen und Methoden des Lichtsensors.
 * <p>
 * Über Objekte vom Typ dieses Interface verfügt jeder Robotertyp.
 * </p>
 */
public interface ILichtsensor extends ISensor {

    /**
     * Weist den Lichtsensor an, das Licht einzuschalten.
     */
    void schalteLichtEin();

    /**
     * Weist den Lichtsensor an, das Licht auszuschalten.
     */
    void schalteLichtAus();

}
