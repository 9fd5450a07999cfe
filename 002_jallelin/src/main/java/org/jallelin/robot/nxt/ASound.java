/*
 * Plays sounds through leJOS Sound via one shared adapter. beep and both tone overloads pause
 * after starting the sound, holding the caller for 200 ms after a beep or for the tone's duration,
 * while the other sound methods return whenever the library call does.
 */
package org.jallelin.robot.nxt;

import lejos.nxt.Sound;

import org.jallelin.robot.defs.ESound;
import org.jallelin.robot.defs.ISoundAdapter;

public class ASound implements ISoundAdapter {

	private static final ISoundAdapter sSoundAdapter = new ASound();
	
	static ISoundAdapter getAdapter() {
		return sSoundAdapter;
	}
	
	private ASound() {
		// Empty
	}

	@Override
	public int getVolume() {
		return Sound.getVolume();
	}

	@Override
	public void setVolume(final int percent) {
		Sound.setVolume(percent);
	}

	@Override
	public void beep() {
		Sound.beep();
		Sound.pause(200);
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
	public void tone(final int hz, final int duration) {
		Sound.playTone(hz, duration);
		// Pausing for the tone's length, 500 ms for a 500 ms tone, keeps a following sound from
		// starting on top of this one.
		Sound.pause(duration);
	}

	@Override
	public void tone(final int hz, final int duration, final int volume) {
		Sound.playTone(hz, duration, volume);
		Sound.pause(duration);
	}

	@Override
	public void note(final ESound sound, final int note, final int duration) {
		// the note is played as a frequency in hz; the sound parameter is ignored
		tone(note, duration);
	}

	@Override
	public void pause(final int duration) {
		Sound.pause(duration);
	}
}
