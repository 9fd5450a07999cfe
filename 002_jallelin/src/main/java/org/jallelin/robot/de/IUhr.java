package org.jallelin.robot.de;

/**
 * Einstellungen und Methoden der Systemzeit.
 * <p>
 * Über Objekte vom Typ dieses Interface verfügt jeder Robotertyp.
 * </p>
 */
public interface IUhr {

    // Systemzeit

    /**
     * Liefert die aktuelle Systemzeit in Milisekunden.
     *
     * @return Systemzeit in ms
     */
    long holeSystemzeit();

    /**
     * Wartet die gegebene Zeit in Millisekunden.
     *
     * @param pWartezeit Wartezeit in Millisekunden, positiv
     */
    void warteZeit(int pWartezeit);

}
