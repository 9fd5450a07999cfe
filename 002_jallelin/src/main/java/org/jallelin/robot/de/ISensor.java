package org.jallelin.robot.de;

/**
 * Einstellungen und Methoden des Sensors.
 * <p>
 * Über Objekte vom Typ dieses Interface verfügt jeder Robotertyp.
 * </p>
 */
public interface ISensor {

    /**
     * Liest den Wert des Sensors aus.
     *
     * @return Messwert
     */
    float holeMesswert();

    /**
     * Liest die Änderungsrate des Sensors aus.
     *
     * @return Änderungsrate dieses Sensors
     */
    float holeAenderungsrate();

    /**
     * Liest den Wert der Filtertoleranz des Sensorwertes aus.
     *
     * @return Filtertoleranz Messwert
     */
    float holeFiltertoleranzMesswert();

    /**
     * Liest den Wert der Filtertoleranz des Änderungsrate des Sensors aus.
     *
     * @return Filtertoleranz dieses Sensors
     */
    float holeFiltertoleranzAenderungsrate();

    /**
     * Liest den Wert der Auswerteträgheit.
     *
     * @return Trägheitswert in ms
     */
    int holeTraegheit();

    /**
     * Setzt die Filtertoleranz des Wertes des Sensors.
     *
     * @param pFiltertoleranzMesswert         Filtertoleranz des Messwertes
     * @param pFiltertoleranzAenderungsrate   Filtertoleranz der Änderungsrate
     */
    void setzeFiltertoleranzen(float pFiltertoleranzMesswert, float pFiltertoleranzAenderungsrate);

    /**
     * Setzt den Wert der Auswerteträgheit des Sensors.
     *
     * @param pTraegheit Träge Haltezeit des Sensorwertes in ms
     */
    void setzeTraegheit(int pTraegheit);

    /**
     * Wartet auf einen Sensorwert oberhalb der gegebenen Schwelle.
     *
     * @param pGrenzwert Grenzwert
     */
    void warteBisGrenzwertUeberschritten(float pGrenzwert);

    /**
     * Wartet auf einen Sensorwert unterhalb der gegebenen Schwelle.
     *
     * @param pGrenzwert Grenzwert
     */
    void warteBisGrenzwertUnterschritten(float pGrenzwert);

    /**
     * Wartet auf einen Sensorwert oberhalb der gegebenen Schwelle mit zeitlichem Abbruch.
     *
     * @param pGrenzwert Grenzwert
     * @param pZeitout   in ms
     * @return false wenn die Zeitbegrenzung verlassen wird ohne dass der Grenzwert erreicht ist
     */
    boolean warteBisGrenzwertUeberschritten(float pGrenzwert, int pZeitout);

    /**
     * Wartet auf einen Sensorwert unterhalb der gegebenen Schwelle mit zeitlichem Abbruch.
     *
     * @param pGrenzwert Grenzwert
     * @param pZeitout   in ms
     * @return false wenn die Zeitbegrenzung verlassen wird ohne dass der Grenzwert erreicht ist
     */
    boolean warteBisGrenzwertUnterschritten(float pGrenzwert, int pZeitout);


    /**
     * Weist den Sensor an, einen Beobachter zu aktivieren.
     *
     * @param pBeobachter Beobachter
     */
    void setzeBeobachter(ISensorbeobachter pBeobachter);

    /**
     * Löscht den Beobachter am Sensor.
     */
    void loescheBeobachter();

    /**
     * prüft, ob ein Ereignisüberlauf aufgetreten ist.
     *
     * @return true/false: Ist ein Ereignisüberlauf aufgetreten?
     */
    boolean pruefeAufEreignisueberlauf();

}
