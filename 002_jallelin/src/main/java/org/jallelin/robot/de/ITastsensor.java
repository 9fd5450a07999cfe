package org.jallelin.robot.de;

/**
 * Einstellungen und Methoden des Tastsensors.
 * <p>
 * Über Objekte vom Typ dieses Interface verfügt jeder Robotertyp.
 * </p>
 */
public interface ITastsensor extends ISensor {

    // Methoden

    // Messwerte lesen

    /**
     * Erfragt, ob ein Taster gedrückt ist.
     *
     * @return <b>true</b>, wenn der Taster gedrückt ist.
     * <b>False</b>, wenn der Taster nicht gedrückt ist.
     */
    boolean istGedrueckt();

    // Werte warten
    /**
     * Wartet bis zum Drücken dieser Taste unbegrenzt.
     */
    void warteBisGedrueckt();

    /**
     * Wartet bis zum Loslassen dieser Taste unbegrenzt.
     */
    void warteBisLosgelassen();

    /**
     * Wartet, bis der Taster gedrückt
     * oder der Zeitabbruch erreicht ist.
     *
     * @param pTimeOut   in ms
     * @return Zeitbegrenzung verlassen
     */
    boolean warteBisGedrueckt(int pTimeOut);

    /**
     * Wartet, bis der Taster losgelassen
     * oder der Zeitabbruch erreicht ist.
     *
     * @param pTimeOut   in ms
     * @return Ist die Zeitbegrenzung des wartens verlassen?
     */
    boolean warteBisLosgelassen(int pTimeOut);

    // Ereignisgesteuert warten

    /**
     * Wartet bis zum Drücken dieser Taste unbegrenzt per Ereignis.
     */
    void warteBisEreignisGedrueckt();

    /**
     * Wartet bis zum Loslassen dieser Taste unbegrenzt per Ereignis.
     */
    void warteBisEreignisLosgelassen();

    /**
     * Wartet, bis der Taster gedrückt
     * oder der Zeitabbruch erreicht ist.
     * Per Ereignis.
     *
     * @param pMillisekundenZeitout in ms
     * @return Zeitbegrenzung verlassen
     */
    boolean warteBisEreignisGedrueckt(int pMillisekundenZeitout);

    /**
     * Wartet, bis der Taster losgelassen
     * oder der Zeitabbruch erreicht ist.
     * Per Ereignis.
     *
     * @param pMillisekundenZeitout in ms
     * @return Ist die Zeitbegrenzung des wartens verlassen?
     */
    boolean warteBisEreignisLosgelassen(int pMillisekundenZeitout);


}
