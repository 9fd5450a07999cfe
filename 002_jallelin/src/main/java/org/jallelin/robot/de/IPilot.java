package org.jallelin.robot.de;

/**
 * Definiert die Zugriffsmöglichkeiten auf den Piloten.
 * <p>
 * Über Objekte vom Typ dieses Interface verfügt jeder Robotertyp
 * mit zwei Motoren, welche exakt mit der gleichen Geschwindigkeit laufen können.
 * </p>
 */

public interface IPilot {

    //  Methoden
    // einstellen

    /**
     * liefert den aktuellen <code>durchmesser</code> der Räder.
     */
    float holeRaddurchmesser();

    /**
     * Setzt den <code>durchmesser</code> der Räder auf einen neuen Wert.
     *
     * @param pDurchmesser Raddurchmesser
     */
    void setzeRaddurchmesser(float pDurchmesser);

    /**
     * liefert den aktuellen <code>abstand</code> der Räder voneinander.
     *
     * @deprecated ersetzt durch {@link #holeSpurweite()}.
     */

    @Deprecated
    float holeRadabstand();

    /**
     * Setzt die <code>abstand</code> der Räder voneinander auf einen neuen Wert.
     *
     * @param pAbstand Abstand zwischen den Rädern
     * @deprecated ersetzt durch {@link #setzeSpurweite(float)}.
     */
    @Deprecated
    void setzeRadabstand(float pAbstand);

    /**
     * Liefert den aktuellen Spurweite.
     *
     * @return Diese Methode liefert den aktuellen <code>abstand</code> des linken zum rechten Rad.
     */
    float holeSpurweite();

    /**
     * Setzt den Radabstand.
     *
     * @param pAbstand neuer Wert des Abstandes
     */
    void setzeSpurweite(float pAbstand);

    /**
     * liefert die Geschwindigkeit des Piloten.
     */
    float holeGeschwindigkeit();

    /**
     * liefert die Sollgeschwindigkeit des Piloten.
     */
    float holeSollgeschwindigkeit();

    /**
     * Setzt den Piloten auf eine neue Sollgeschwindigkeit.
     *
     * @param pGeschwindigkeit Geschwindigkeit
     */
    void setzeSollgeschwindigkeit(final float pGeschwindigkeit);

    /**
     * liefert Die maximale Geschwindigkeit des Piloten.
     */
    float holeMaximalgeschwindigkeit();

    /**
     * Setzt den Piloten auf Die möglichste Geschwindigkeit.
     */
    void setzeSollgeschwindigkeitMaximal();

    /**
     * liefert die aktuelle Sollbeschleunigung des Piloten.
     */
    float holeSollbeschleunigung();

    /**
     * Setzt die Sollbeschleunigung des Piloten auf einen neuen Wert.
     *
     * @param pBeschleunigung Beschleunigung
     */
    void setzeSollbeschleunigung(final float pBeschleunigung);

    /**
     * liefert die maximale Beschleunigung des Piloten.
     */
    float holeMaximalbeschleunigung();

    /**
     * Setzt den Piloten auf die möglichste Beschleunigung.
     */
    void setzeSollbeschleunigungMaximal();

    // Messen
    /**
     * liefert den <code>Tachostand</code> des Piloten.
     */
    float holeTachostand();

    /**
     * liefert den aktuellen, geschätzten <code>Ausrichtungswinkel</code> des Roboters
     * in Grad relativ zu seinem Startwinkel.
     */
    float holeAusrichtungswinkel();

    /**
     * Setzt Tachostand und Ausrichtungswinkel des Roboters auf Null zurück.
     */
    void setzeZaehlerstaendeZurueck();

    // Fahren
    /**
     * lässt den Roboter mit unveränderlicher Geschwindigkeit
     * vorwärts bzw. rückwärts fahren.
     * <p>
     * Erwartet eine der ENUMs | VORWAERTS | oder | RÜCKWÄRTS |
     * </p>
     *
     * @param pRichtung Richtung der Bewegung
     */
    void fahreGerade(final ERichtung pRichtung);

    /**
     * lässt den Roboter um eine Entfernung gerade fahren.
     *
     * @param pEntfernung Entfernung in Millimeter
     * @param pWartemodus Wartemodus
     */
    void fahreGerade(final float pEntfernung, final EWartemodus pWartemodus);

    /**
     * lässt den Roboter mit einer Krümmung vorwärts bzw. rückwärts fahren.
     * <p>
     * Eine Krümmung von 0 entspricht der Geraden.
     * </p>
     *
     * @param pKruemmung Krümmung, 0 Gerade
     * @param pRichtung  Richtung
     */
    void fahreLenkung(final float pKruemmung, final ERichtung pRichtung);

    /**
     * Lässt den Roboter mit gegebenem Radius vorwärts oder rückwärts fahren.
     *
     * @param pRadius  Radius in Millimeter
     * @param pRichtung Richtung
     */
    void fahreRadius(final float pRadius, ERichtung pRichtung);

    /**
     * fährt eine Kreisbahn mit dem gegebenen Radius um den gegebenen Mittelpunktswinkel in Grad ab.
     *
     * @param pRadius                  Radius in Millimeter
     * @param pMittelpunktswinkel      Mittelpunktswinkel in Grad
     * @param pWartemodus Wartemodus
     */
    void fahreRadius(final float pRadius, float pMittelpunktswinkel,
                     final EWartemodus pWartemodus);

    /**
     * fährt einen Bogen.
     * <p>
     * Die Werte werden unverändert an den Piloten übergeben.
     * </p>
     *
     * @param pRadius                  erster Bogenwert
     * @param pMittelpunktswinkel      Mittelpunktswinkel
     * @param pWartemodus Wartemodus
     */
    void fahreBogen(final float pRadius, final float pMittelpunktswinkel,
                    final EWartemodus pWartemodus);


    // Drehen

    /**
     * dreht den Roboter um einen relativen Winkel.
     *
     * @param pWinkel     Winkel in Grad, Rechtsdrehung = positiv
     * @param pWartemodus Wartemodus
     */
    void dreheUmWinkel(final float pWinkel,
                       final EWartemodus pWartemodus);

    /**
     * dreht den Roboter zum gegebenen Ausrichtungswinkel.
     *
     * @param pWinkel     Ausrichtungswinkel in Grad
     * @param pWartemodus Wartemodus
     */
    void dreheZuAusrichtungswinkel(final float pWinkel,
                                   final EWartemodus pWartemodus);

    // Beenden

    /**
     * Wartet auf das Ende der aktuellen Motorbewegung.
     */
    void warteEndeAb();

    /**
     * stoppt die Roboterbewegung.
     *
     * @param pWartemodus Wartemodus
     */
    void halteAn(final EWartemodus pWartemodus);


    // Prüfen

    /**
     * ist diese Methode <b>true</b>, wenn der Roboter sich bewegt.
     *
     * @return 	<b> true</b> wenn der Roboter bewegt und
     *      <b>false</b> wenn der Roboter steht.
     */
    boolean istInBewegung();


}
