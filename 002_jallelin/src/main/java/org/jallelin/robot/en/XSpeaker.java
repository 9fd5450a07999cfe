/*
 * Forwards speaker requests to the platform sound adapter, which the factory supplies when the
 * object is created. Volume, beeps, tones and pauses pass their arguments through unchanged.
 * playNote is the one method that maps the public instrument enum to the core enum; the other
 * methods do no conversion.
 */
package org.jallelin.robot.en;

import org.jallelin.robot.adapter.XAdapter;
import org.jallelin.robot.defs.ISoundAdapter;

/**
 *
 * Implementation of the ISpeaker interface.
 *
 */
class XSpeaker implements ISpeaker {
    /**
     * Package-private and not final, unlike the adapter fields in XTimer and XPCConsole; it is
     * fetched when the speaker is constructed.
     */
    ISoundAdapter mSound = XAdapter.getFactory().getSoundAdapter();

    protected XSpeaker() {
    }

    /* ISpeaker interface methods. */
    @Override
    public int getVolume() {
        return mSound.getVolume();
    }


    @Override
    public void setVolume(final int volume) {
        mSound.setVolume(volume);
    }


    @Override
    public void playBeep() {
        mSound.beep();
    }


    @Override
    public void playTwoBeeps() {
        mSound.twoBeeps();
    }


    @Override
    public void playBeepSequence() {
        mSound.beepSequence();
    }


    @Override
    public void playBeepSequenceUp() {
        mSound.beepSequenceUp();
    }


    @Override
    public void playBuzz() {
        mSound.buzz();
    }


    @Override
    public void playTone(final int frequency, final int duration) {
        mSound.tone(frequency, duration);
    }


    @Override
    public void playTone(final int frequency, final int duration, final int volume) {
        mSound.tone(frequency, duration, volume);
    }


    @Override
    public void playNote(final ESound sound, final int frequency, final int duration) {
        // Switching on a null sound throws NullPointerException before any note is played.
        switch (sound) {
            case PIANO:
                mSound.note(org.jallelin.robot.defs.ESound.PIANO, frequency, duration);
                break;
            case FLUTE:
                mSound.note(org.jallelin.robot.defs.ESound.FLUTE, frequency, duration);
                break;
            // XYLOPHONE, and any constant not listed above, plays as a xylophone note.
            default:
                mSound.note(org.jallelin.robot.defs.ESound.XYLOPHONE, frequency, duration);
                break;
        }
    }


    @Override
    public void pause(final int milliseconds) {
        mSound.pause(milliseconds);
    }
}
