package org.jallelin.robot.sim;

import org.jallelin.robot.defs.ESound;

/**
 * Speaker model element.
 */
public class XSpeaker extends BModelElement {
    private static final int MAX_VOLUME = 100;
    /**
     * Float copy so volume division and multiplication are not done in integer arithmetic.
     */
    private static final float MAX_VOLUME_F = MAX_VOLUME; 
    private static final int C2 = 523; // C2 frequency
    
    // state
    private volatile float mMasterVolumeRel = 0.5f; // relative value @see setVolume()

    @SuppressWarnings("unused")
    private XSpeaker() {
        super(null);
    }
    
    /**
     * Constructor.
     */
    XSpeaker(XRobot in_robot) {
        super(in_robot.getSession());
    }

    @Override
    public void manageVisitor(BModelVisitor in_visitor) {
        in_visitor.visitSpeaker(this);
    }

    /**
     * @return current base volume from range 0..100
     */
    public int getVolume() {
        // For example 0.5 gives 50.
        return Math.round(mMasterVolumeRel * MAX_VOLUME_F);
    }

    /**
     * Set speaker's base volume: 0-100 (silent to maximum). Note that sound still may be affected by a mixing control 
     * on the host computer.
     *
     * @param in_volume the volume, 0-100
     */
    public void setVolume(int in_volume) {
        // Out-of-range input is clamped: 150 gives 1.0 and -5 gives 0.
        float tmp = in_volume / MAX_VOLUME_F;
        mMasterVolumeRel = tmp < .0f ? .0f : (tmp > 1.f ? 1.f : tmp);
    }

    /**
     * Play feedback beep.
     */
    public int beep() {
        XAudioSystem.playTone(XAudioSystem.getTone(600, 200, mMasterVolumeRel));
        return 200; // = tone length
    }

    /**
     * Play double beep.
     *  
     * @return delay based on tone length
     */
    public int twoBeeps() {
        XAudioSystem.ToneDef[] tones = {
                XAudioSystem.getTone(600, 150, mMasterVolumeRel),
                XAudioSystem.getTone(600, 50, .0f), // silent pause
                XAudioSystem.getTone(600, 150, mMasterVolumeRel)};
        XAudioSystem.playTones(tones);
        return 350; // = tone length (150+150+50)
    }

    /**
     * Play the sequence of 4 descending beeps. Each beep is approximately 100mS long.
     *
     * @return the total delay in mS of the sequence
     */
    public int beepSequence() {
        XAudioSystem.ToneDef[] tones = new XAudioSystem.ToneDef[4];
        for (int i = 0; i < 4; i++) {
            tones[i] = XAudioSystem.getTone(
                (C2 * (4 + 3 - i)) / 4, // high to low C
                100, 
                mMasterVolumeRel);
        }
        XAudioSystem.playTones(tones);
        return 400; // = tone length (4*100)
    }

    /**
     * Play the sequence of 4 ascending beeps. Each beep is approximately 100mS long.
     *
     * @return the total delay in mS of the sequence
     */
    public int beepSequenceUp() {
        XAudioSystem.ToneDef[] tones = new XAudioSystem.ToneDef[4];
        for (int i = 0; i < 4; i++) {
            tones[i] = XAudioSystem.getTone(
                    (C2 * (4 + i)) / 4, // low C upwards
                    100, 
                    mMasterVolumeRel);
        }
        XAudioSystem.playTones(tones);
        return 400; // = tone length (4*100)
    }

    /**
     * Play buzzing sound.
     * 
     * @return delay based on tone length
     */
    public int buzz() {
        XAudioSystem.playTone(XAudioSystem.getModulatedTone(
                450, 50, 1.f, 500, mMasterVolumeRel));
        return 500; // = tone length
    }

    /**
     * Play a tone with the specified frequency and duration.
     * 
     * @param in_frequencyHz
     * @param in_durationMs
     */
    public void tone(int in_frequencyHz, int in_durationMs) {
        XAudioSystem.playTone(XAudioSystem.getTone(
                in_frequencyHz, in_durationMs, mMasterVolumeRel));
    }

    /**
     * Play a tone of the specified frequency and duration. If volume is < 0, then
     * play at volume 0, if volume > 100 then play at volume 100.
     *
     * @param in_frequencyHz The frequency of the tone in Hz
     * @param in_durationMs The duration of the tone in ms
     * @param in_volume the volume at which to play the tone
     */
    public void tone(int in_frequencyHz, int in_durationMs, int in_volume) {
        if (in_volume < 0) {
            in_volume = 0;
        } else if (in_volume > MAX_VOLUME) {
            in_volume = MAX_VOLUME;
        }
        XAudioSystem.playTone(XAudioSystem.getTone(
                in_frequencyHz, in_durationMs, mMasterVolumeRel * in_volume / MAX_VOLUME_F));
    }

    /**
     * PIANO and FLUTE use modulated tones; every other sound plays a plain tone.
     */
    public void note(ESound in_sound, int in_frequencyHz, int in_durationMs) {
        switch(in_sound) {
            case PIANO:
                XAudioSystem.playTone(XAudioSystem.getModulatedTone(
                        in_frequencyHz, in_frequencyHz * 2, 0.04f, in_durationMs, 
                        mMasterVolumeRel, 5, 2000, .0f));
                break;
            case FLUTE:
                XAudioSystem.playTone(XAudioSystem.getModulatedTone(
                        in_frequencyHz, in_frequencyHz / 70, 0.1f, in_durationMs, 
                        mMasterVolumeRel, 10, 200, 0.5f));
                break;
            default:
                XAudioSystem.playTone(XAudioSystem.getTone(
                        in_frequencyHz, in_durationMs, mMasterVolumeRel,
                        2, 300, 0));
        }
    }
    
}
