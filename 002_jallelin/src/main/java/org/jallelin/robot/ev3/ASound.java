/*
 * Singleton sound adapter that passes each call on to the static leJOS Sound methods, so the
 * volume set here is the one later beeps and tones use.
 */
package org.jallelin.robot.ev3;

import lejos.hardware.Sound;

import org.jallelin.robot.defs.ESound;
import org.jallelin.robot.defs.ISoundAdapter;

public class ASound implements ISoundAdapter {
	private final static ISoundAdapter sSoundAdapter = new ASound();
	
	static ISoundAdapter getAdapter() {
		return sSoundAdapter;
	}
	
	private ASound() {
	}
	
	@Override
	public int getVolume() {
		return Sound.getVolume();
	}
	
	@Override
	public void setVolume(final int volume) {
		Sound.setVolume(volume);
	}
	
	@Override
	public void beep() {
		Sound.beep();
	}
	
	@Override
	public void twoBeeps() {
		Sound.twoBeeps();
	}
	
	@Override
	public void beepSequence() {
		Sound.beepSequence();
	}
	
	@Override
	public void beepSequenceUp() {
		Sound.beepSequenceUp();
	}
	
	@Override
	public void buzz() {
		Sound.buzz();
	}
	
	@Override
	public void tone(final int frequency, final int duration) {
		Sound.playTone(frequency, duration);
	}
	
	@Override
	public void tone(final int frequency, final int duration, final int volume) {
		Sound.playTone(frequency, duration, volume);
	}
	
	@Override
	public void note(final ESound sound, final int pitch, final int duration) {
		// The pitch is used as the tone frequency in hertz and the duration in milliseconds,
		// played at the current volume.
		this.tone(pitch, duration);
	}
	
	@Override
	public void pause(final int durationInMS) {
		// Blocks the calling thread for the given number of milliseconds.
		Sound.pause(durationInMS);
	}
}
