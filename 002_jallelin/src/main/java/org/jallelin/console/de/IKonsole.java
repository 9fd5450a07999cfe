package org.jallelin.console.de;

/*****************************************************************************/
/**
 * Interface zur Beschreibung von Konsolen-Funktionalitäten.
 */
/****************************************************************************/
public interface IKonsole
{
    //  Methoden
    // ---------------------------------------

    /**
     * Liest einen beliebigen Text von der Konsole.
     * @return Nicht leere Zeichenkette.
     */
    String leseText();

    /**
     * Extrahiert einen beliebigen Text von der Konsole.
     * @param hinweis[in] - Test/Hinweis, der vor der Eingabe zur
     *                      Konsole geschrieben wird.
     * @return Zeichenkette.
     */
    String leseText(String hinweis);

    /**
     * Liest eine Ganzzahl von der Konsole.
     * @return Ganzzahl.
     */
    int leseGanzzahl();

    /**
     * Extrahiert eine Ganzzahl von der Konsole.
     * @param hinweis[in] - Test/Hinweis, der vor der Eingabe zur
     *                      Konsole geschrieben wird.
     * @return Ganzzahl.
     */
    int leseGanzzahl(String hinweis);

    /**
     * Liest eine Fließkommazahl von der Konsole.
     * @return Fließkommazahl.
     */
    float leseZahl();

    /**
     * Extrahiert eine Fließkommazahl von der Konsole.
     * @param hinweis[in] - Test/Hinweis, der vor der Eingabe zur
     *                      Konsole geschrieben wird.
     * @return Fließkommazahl.
     */
    float leseZahl(String hinweis);

    /**
     * Schreibt Zeichenkette zur Konsole.
     * @param text[in] - Zeichenkette.
     */
    void schreibe(String text);

    /**
     * Schreibt eine Ganzzahl zur Konsole.
     * @param wert[in] - Ganzzahl.
     */
    void schreibe(int wert);

    /**
     * Schreibt eine Fließkommazahl zur Konsole.
     * @param wert[in] - Fließkommazahl.
     */
    void schreibe(float wert);

    /**
     * Schreibt Zeichenkette zur Konsole,
     * wobei am Ende ein Zeilenumbruch erfolgt.
     * @param text[in] - Zeichenkette.
     */
    void schreibeZeile(String text);

    /**
     * Schreibt eine Ganzzahl zur Konsole,
     * wobei am Ende ein Zeilenumbruch erfolgt.
     * @param wert[in] - Ganzzahl.
     */
    void schreibeZeile(int wert);

    /**
     * Schreibt eine Fließkommazahl zur Konsole,
     * wobei am Ende ein Zeilenumbruch erfolgt.
     * @param wert[in] - Fließkommazahl.
     */
    void schreibeZeile(float wert);

}
