package org.jallelin.robot.de;

/** Wartemodi.
 */
public enum EWartemodus {
	/** Start ohne Wartezeit. 
	 */
	STARTEN,
	/** Start mit Wartezeit.
	 */
	ABWARTEN
}
