/*
 * Passes each display request straight to an IDisplayAdapter taken from the adapter factory. Every
 * positioned call is reordered so the adapter receives the column before the line. No state is
 * held besides that adapter, and aktualisiereAnzeige is the only method that calls refresh.
 */
package org.jallelin.robot.de;

import org.jallelin.robot.adapter.XAdapter;
import org.jallelin.robot.defs.IDisplayAdapter;

/**
 * Steuerung der Monitoranzeige.
 * <p>
 * Über Objekte vom Typ dieses Interface verfügt jeder Robotertyp.
 * </p>
 */
class XMonitor implements IMonitor {

    /**
     * Final adapter reference, fixed at construction; every method delegates to it.
     */
    private final IDisplayAdapter mDisplay;

    /**
     * Konstruktor.
     */
    protected XMonitor() {

        mDisplay = XAdapter.getFactory().getDisplayAdapter();
    }

    // Anzeige

    @Override
    public void aktualisiereAnzeige() {
        mDisplay.refresh();
    }

    @Override
    public void loescheAlles() {
        mDisplay.clear();
    }

    @Override
    public void loescheZeile(final int zeile) {
        // The single-argument clear targets a whole line, with no column involved.
        mDisplay.clear(zeile);
    }

    @Override
    public void loescheZeichen(final int zeile,
                               final int spalte, final int anzahl) {
        // Parameters arrive as line, column, count, but the adapter takes column, line, count; for
        // example, loescheZeichen(2, 5, 3) becomes clear(5, 2, 3).
        mDisplay.clear(spalte, zeile, anzahl);
    }

    @Override
    public void schreibe(final char zeichen, final int zeile, final int spalte) {
        // Unlike the other schreibe overloads, this one takes line before column; the adapter
        // takes the column first.
        mDisplay.draw(zeichen, spalte, zeile);
    }

    @Override
    public void schreibe(final int pWert, final int spalte,
                         final int zeile) {
        mDisplay.draw(pWert, spalte, zeile);
    }

    @Override
    public void schreibe(final int pWert, final int spalte,
                         final int zeile, final int pAnzahlZeichen) {
        mDisplay.draw(pWert, spalte, zeile, pAnzahlZeichen);
    }

    @Override
    public void schreibe(final float pWert, final int spalte,
                         final int zeile) {
        mDisplay.draw(pWert, spalte, zeile);
    }

    @Override
    public void schreibe(final String pWort, final int spalte,
                         final int zeile) {
        mDisplay.draw(pWort, spalte, zeile);
    }

    @Override
    public void schreibe(final String pWort, final int spalte,
                         final int zeile, final boolean pLoescheVorher) {
        // pLoescheVorher is forwarded unchanged, so whether old content is erased first is decided
        // by the adapter.
        mDisplay.draw(pWort, spalte, zeile, pLoescheVorher);
    }

}
