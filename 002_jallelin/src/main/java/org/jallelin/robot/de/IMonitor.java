package org.jallelin.robot.de;

/**
 * Steuerung der Monitoranzeige.
 * <p>
 * Über Objekte vom Typ dieses Interface verfügt jeder Robotertyp.
 * </p>
 */
public interface IMonitor {

    /**
     * Aktualisiert die Monitoranzeige.
     */
    void aktualisiereAnzeige();

    /**
     * Löscht alle Monitoranzeige.
     */
    void loescheAlles();

    /**
     * Löscht die Monitoranzeige der gegebenen Zeile.
     *
     * @param zeile Zeilennummer
     */
    void loescheZeile(final int zeile);

    /**
     * Löscht die Monitoranzeige ab der gegebenen Zeile und Spalte.
     *
     * @param zeile   Zeilennummer
     * @param spalte  Spaltennummer
     * @param anzahl Anzahl zu löschender Zeichen
     */
    void loescheZeichen(final int zeile,
                        final int spalte, final int anzahl);

    /**
     * Schreibt ein Zeichen ab der gegebenen Position in der Monitoranzeige.
     *
     * @param zeichen Zeichen
     * @param zeile   Zeilennummer
     * @param spalte  Spaltennummer
     */
    void schreibe(char zeichen, int zeile, int spalte);

    /**
     * Schreibt ein ganzzahligen Wert ab der gegebenen Position in der Monitoranzeige.
     *
     * @param pWert Wert des Bitmusters
     * @param spalte        Spaltennummer
     * @param zeile          Zeilennummer
     */
    void schreibe(int pWert, final int spalte,
                  final int zeile);

    /**
     * Schreibt einen Wert der gegebenen Zeichenlänge mit führenden Nullen in der Monitoranzeige..
     *
     * @param pWert          Wert des Bitmusters
     * @param spalte                 Spaltennummer
     * @param zeile                   Zeilennummer
     * @param pAnzahlZeichen Anzahl Zeichen
     */
    void schreibe(int pWert, final int spalte,
                  final int zeile, int pAnzahlZeichen);

    /**
     * Schreibt einen Kommawert ab der gegebenen Position in der Monitoranzeige.
     *
     * @param pWert Wert des Bitmusters
     * @param spalte        Spaltennummer
     * @param zeile          Zeilennummer
     */
    void schreibe(float pWert, final int spalte,
                  final int zeile);


    /**
     * Schreibt ein Wort ab der gegebenen Position in die Monitoranzeige.
     * <p>
     * Lange Wörter werden abgeschnitten.
     * </p>
     *
     * @param pWort  Wort
     * @param spalte Spaltennummer
     * @param zeile  Zeilennummer
     */
    void schreibe(String pWort, final int spalte,
                  final int zeile);

    /**
     * Schreibt ein Wort ab der gegebenen Position in die Monitoranzeige, optional mit vorherigem Löschen.
     * <p>
     * Lange Wörter werden abgeschnitten.
     * </p>
     *
     * @param pWort         Wort
     * @param spalte                Spaltennummer
     * @param zeile                  Zeilennummer
     * @param pLoescheVorher Anzeigeinhalt einleitend löschen?
     */
    void schreibe(String pWort, final int spalte,
                  final int zeile, boolean pLoescheVorher);

}
