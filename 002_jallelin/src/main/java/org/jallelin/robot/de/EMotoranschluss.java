package org.jallelin.robot.de;

/** Motoranschlüsse.
 */
public enum EMotoranschluss {
	/** Anschluss A.
	 */
	A,
	/** Anschluss B.
	 */
	B,
	/** Anschluss C.
	 */
	C
}
