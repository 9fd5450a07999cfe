package org.jallelin.robot.de;

/** Fahrtrichtungen.
 */
public enum ERichtung {
	/** Vorwärts.
	 */
	VORWAERTS,
	/** Rückwärts.
	 */
	RUECKWAERTS
}
