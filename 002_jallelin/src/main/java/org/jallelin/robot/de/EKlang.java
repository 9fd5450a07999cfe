/*
 * Lists the three timbres that XLautsprecher.spieleKlang maps to adapter sounds.
 */
package org.jallelin.robot.de;

/** Klangfarben.
 */
public enum EKlang {
	KLAVIER,
	FLOETE,
	XYLOPHON
}
