package org.jallelin.robot.en;

/**
 * This enumeration is used by moving methods to decide whether the command
 * should start the motion and immediately return or not.
 * 
 *
 */
public enum EWaitingMode {
	/** Return immediately without waiting for the motion to finish. */
	START,
	/** Control of method return by waiting for the motion to finish. */
	WAIT;
}
