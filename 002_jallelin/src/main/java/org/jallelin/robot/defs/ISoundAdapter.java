package org.jallelin.robot.defs;

/**
 * Sound interface encapsulating the robot speaker hardware.
 *
 */
public interface ISoundAdapter {

	/**
	 * Get the current volume of the speaker
	 *
	 * @return: current speaker volume
	 */
	public int getVolume();	

	/**
	 * Set the current volume of the speaker
	 *
	 * @param:	value volume
	 */
	public void setVolume(int value);
	
	/** Plays a beep. */
	public void beep();
	
	/** Plays two beeps. */
	public void twoBeeps();
	
	/** Plays a sequence of beeps. */
	public void beepSequence();
	
	/** Plays an upward sequence of beeps. */
	public void beepSequenceUp();
	
	/** Plays a buzz. */
	public void buzz();
	
	/**
	 * Play a tone of the requested frequency for the requested duration.
	 * 
	 * @param frequency
	 *            The frequency in Hz
	 * @param duration
	 * 			  The duration in milliseconds
	 */
	public void tone(int frequency, int duration);
	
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
	public void tone(int frequency, int duration, int volume);

	/**
	 * Play a note of the given pitch and length.
	 * 
	 * @param sound
	 *            The sound to use.
	 * @param pitch
	 *            The note pitch
	 * @param duration
	 * 			  The duration in milliseconds
	 */
	public void note(ESound sound, int pitch, int duration);
	
	/**
	 * Pause for the given interval.
	 * 
	 * @param delay
	 *            Delay in milliseconds
	 */
	public void pause(int delay);
}
