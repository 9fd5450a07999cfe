package org.jallelin.robot.en;

/**
 * Sounds that are played by the robot's speaker.
 * 
 *
 */
public enum ESound {
	/** Sound of a Piano */
	PIANO,
	/** Sound of a Flute */
	FLUTE,
	/** Sound of a Xylophone */
	XYLOPHONE
}
