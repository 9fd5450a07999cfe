package org.jallelin.robot.en;

/**
 * Interface controlling the access to the speaker.
 * 
 *
 */
public interface ISpeaker {
	/**
	 * Get the current volume
	 *
	 * @return: current speaker volume
	 */
	public int getVolume();

	/**
	 * Set the current volume
	 *
	 * @param:	value volume
	 */
	public void setVolume(int value);

	/** Plays a beep. */
	public void playBeep();

	/** Plays two beeps. */
	public void playTwoBeeps();

	/** Plays a sequence of beeps */
	public void playBeepSequence();

	/** Plays an upward sequence of beeps */
	public void playBeepSequenceUp();

	/** Plays a buzz */
	public void playBuzz();

	/**
	 * Play a tone of the requested frequency for the requested duration.
	 * 
	 * @param frequency
	 *            The frequency in Hz
	 * @param duration
	 * 			  The duration in milliseconds
	 */
	public void playTone(int frequency, int duration);

	/**
	 * Play a tone of the requested frequency for the requested duration.
	 * 
	 * @param frequency
	 *            The frequency in Hz
	 * @param duration
	 * 			  The duration in milliseconds
	 * @param volume
	 * 			  volume
	 */
	public void playTone(int frequency, int duration, int volume);

	/**
	 * Play a note of the requested sound and pitch for the requested duration.
	 *
	 * @param sound
	 * 			  One of enum values of the enum type ESound
	 * @param pitch
	 * 			  The note pitch
	 * @param duration
	 * 			  The duration in milliseconds
	 */
	public void playNote(ESound sound, int pitch, int duration);

	/**
	 * Pause for the requested duration.
	 *
	 * @param delay
	 * 			  The duration of the pause
	 */
	public void pause(int delay);

}
