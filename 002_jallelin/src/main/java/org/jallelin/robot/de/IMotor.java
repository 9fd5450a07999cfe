package org.jallelin.robot.de;

/**
 * Einstellungen und Methoden des Motors.
 * <p>
 * Über Objekte vom Typ dieses Interface verfügt jeder Robotertyp.
 * </p>
 */
public interface IMotor {

    // Einstellungen

    /**
     * Einstelung Winkelkorrekturfaktor.
     */
    void setzeKorrekturfaktorWinkelstand(final float pKorrekturfaktorWinkel);

    // nur lesen

    /**
     * Liefert den Winkelstand in Grad.
     */
    float holeWinkelstand();

    // nur setzen

    /**
     * Setzt den Tacho-Zähler zurück.
     */
    void setzeWinkelstandZurueck();

    // lesen & setzen

    /**
     * Liefert die aktuelle Geschwindigkeit.
     */
    float holeGeschwindigkeit();

    /**
     * Liefert die Sollgeschwindigkeit.
     */
    float holeSollgeschwindigkeit();

    /**
     * Setzt die Sollgeschwindigkeit für den Motor.
     */
    void setzeSollgeschwindigkeit(final float pGeschwindigkeit);

    /**
     * Liefert die Sollbeschleunigung.
     */
    float holeSollbeschleunigung();

    /**
     * Setzt die Sollbeschleunigung für den Motor.
     */
    void setzeSollbeschleunigung(final float pBeschleunigung);

    /**
     * Returns the upper speed limit reported by the underlying motor.
     */
    float holeMaximalgeschwindigkeit();

    /**
     * Returns the upper acceleration limit reported by the underlying motor.
     */
    float holeMaximalbeschleunigung();

    /**
     * Sets the target speed to the motor's maximum, so later rotations run at full speed until
     * setzeSollgeschwindigkeit changes it.
     */
    void setzeSollgeschwindigkeitMaximal();

    /**
     * Sets the target acceleration to the motor's maximum, so it stays in effect until
     * setzeSollbeschleunigung changes it.
     */
    void setzeSollbeschleunigungMaximal();

    // aktivitäten
    /**
     * Startet den Motor, unbegrenzte Drehung mit konstanter Geschwindigkeit, die
     * durch die Funktion "setzeSollgeschwindigkeit" gesetzt wird.
     */
    void drehe(final ERichtung pRichtung);

    /**
     * Startet den Motor, Drehung mit Zeitbegrenzung.
     */
    void dreheZeit(final float pSekunden, final ERichtung pRichtung,
                   final EWartemodus pWartemodus);

    /**
     * Startet den Motor mit Drehung um den angegebenen Bewegungswinkel.
     */
    void dreheUmWinkel(final float pBewegungswinkel, final EWartemodus pWartemodus);

    /**
     * startet den Motor mit Drehung zum angegebenen Winkelstand.
     */
    void dreheZuWinkelstand(final float pWinkelabstand, final EWartemodus pWartemodus);

    /**
     * Wartet auf das Ende der aktuellen Motorbewegung.
     */
    void warteEndeAb();

    /**
     * Hält den Motor an (muss nicht ausgesetzt sein).
     */
    void halteAn(final EWartemodus pWartemodus);

    /**
     * Gibt den Motor frei (wird ausgesetzt).
     */
    void gebeFrei();

    /**
     * Prüft, ob der Motor sich bewegt.
     */
    boolean istInBewegung();

    /**
     * Prüft, ob der Motor ausgesetzt ist.
     */
    boolean istAusgesetzt();


}
