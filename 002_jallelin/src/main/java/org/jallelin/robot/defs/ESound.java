package org.jallelin.robot.defs;

/**
 * This enumeration is for use with the {@link ISoundAdapter} interface.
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
