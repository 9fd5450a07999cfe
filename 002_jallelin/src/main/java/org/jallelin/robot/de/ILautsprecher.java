package org.jallelin.robot.de;

/**
 * Einstellungen und Methoden des Lautsprechers.
 * <p>
 * Über Objekte vom Typ dieses Interface verfügt jeder Robotertyp.
 * </p>
 */
public interface ILautsprecher {
    // Einstellungen

    /**
     * liefert die Lautstärke.
     *
     * @return Lautstärke in % vom maximalen Wert.
     */
    int holeLautstaerke();

    /**
     * Setzt die Lautstärke in % vom maximalen Wert.
     *
     * @param pLautstaerke Lautstärke in % vom maximalen Wert.
     */
    void setzeLautstaerke(int pLautstaerke);

    // Tonwiedergabe

    /**
     * Weist den Lautsprecher an, einen "Beep"-Ton auszugeben.
     */
    void spieleBeep();

    /**
     * Weist den Lautsprecher an, eine doppelte "Beep"-Tonfolge auszuführen.
     */
    void spieleBeepDoppelt();

    /**
     * Weist den Lautsprecher an, eine abfallende "Beep"-Tonfolge auszuführen.
     */
    void spieleBeepfolge();

    /**
     * Weist den Lautsprecher an, eine ansteigende Tonfolge auszuführen.
     */
    void spieleBeepfolgeAufwaerts();

    /**
     * Weist den Lautsprecher an, einen "Buzz"-Ton auszugeben.
     */
    void spieleBuzz();

    /**
     * Weist den Lautsprecher an, einen Ton auszugeben.
     *
     * @param frequenz Frequenz in Hz
     * @param dauer Dauer in ms
     */
    void spieleTon(int frequenz, int dauer);

    /**
     * Weist den Lautsprecher an, einen Ton mit der gegebenen Lautstärke auszugeben.
     *
     * @param frequenz Frequenz in Hz
     * @param dauer Dauer in ms
     * @param lautstaerke Lautstärke in % des maximalen Wertes (Spanne 0..100)
     */
    void spieleTon(int frequenz, int dauer, int lautstaerke);

    /**
     * Weist den Lautsprecher an, einen Ton der gegebenen Klangfarbe abzuspielen.
     *
     * @param pKlang Klang
     * @param pTonhoehe Tonhöhe
     * @param pDauer Dauer des Tones
     */
    void spieleKlang(final EKlang pKlang, final int pTonhoehe, final int pDauer);

    /**
     * Weist den Lautsprecher an, eine Pause der gegebenen Dauer in ms im Klang einzufügen.
     *
     * @param pDauer Pausendauer in ms
     */
    void spielePause(final int pDauer);


}
