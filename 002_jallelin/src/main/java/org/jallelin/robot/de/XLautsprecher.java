/*
 * Forwards every speaker call to an ISoundAdapter that is fetched once from the adapter factory at
 * construction. Only spieleKlang converts its argument, turning the EKlang into an ESound before
 * the note call.
 */
package org.jallelin.robot.de;

import org.jallelin.robot.adapter.XAdapter;
import org.jallelin.robot.defs.ESound;
import org.jallelin.robot.defs.ISoundAdapter;

/**
 *  Sprachbindung. Lautsprecher.
 * <p>
 * Über Objekte vom Typ des Interfaces <code>ILautsprecher</code> verfügt jeder Robotertyp.
 * </p>
 */
class XLautsprecher implements ILautsprecher {

    /**
     * Shared by every method; it is set once in the constructor and never reassigned inside this
     * class.
     */
    ISoundAdapter mSound;

    /**
     * Konstruktor.
     */
    protected XLautsprecher() {

        // XObjektfabrik calls XAdapter.initFactory() in its own constructor, so instances it
        // creates find the factory already set up.
        mSound = XAdapter.getFactory().getSoundAdapter();
    }

    // Einstellungen

    @Override
    public int holeLautstaerke() {
        return mSound.getVolume();
    }

    @Override
    public void setzeLautstaerke(final int pLautstaerke) {
        mSound.setVolume(pLautstaerke);
    }

    // Tonwiedergabe

    @Override
    public void spieleBeep() {
        mSound.beep();
    }

    @Override
    public void spieleBeepDoppelt() {
        mSound.twoBeeps();
    }

    @Override
    public void spieleBeepfolge() {
        mSound.beepSequence();
    }

    @Override
    public void spieleBeepfolgeAufwaerts() {
        mSound.beepSequenceUp();
    }

    @Override
    public void spieleBuzz() {
        mSound.buzz();
    }

    @Override
    public void spieleTon(final int pFrequenz, final int pDauer) {
        mSound.tone(pFrequenz, pDauer);
    }

    @Override
    public void spieleTon(final int pFrequenz, final int pDauer, final int pLautstaerke) {
        // The volume is passed through as given; the interface documents 0..100, but no range
        // check happens here.
        mSound.tone(pFrequenz, pDauer, pLautstaerke);
    }

    @Override
    public void spieleKlang(final EKlang pKlang, final int pTonhoehe, final int pDauer) {
        // A null pKlang makes this enum switch throw a NullPointerException; XYLOPHON lands in the
        // default branch.
        switch (pKlang) {
            case KLAVIER:
                mSound.note(ESound.PIANO, pTonhoehe, pDauer);
                break;
            case FLOETE:
                mSound.note(ESound.FLUTE, pTonhoehe, pDauer);
                break;
            default:
                mSound.note(ESound.XYLOPHONE, pTonhoehe, pDauer);
                break;
        }
    }

    @Override
    public void spielePause(final int pDauer) {
            mSound.pause(pDauer);
    }

}
