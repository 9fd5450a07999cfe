package org.jallelin.robot.de;

/**
 * Steuerungstaster.
 */
public enum ETaster {
    /**
     * Taster EINGABE.
     */
    EINGABE,
    /**
     * Taster ENDE.
     */
    ENDE,
    /**
     * Taster LINKS.
     */
    LINKS,
    /**
     * Taster RECHTS.
     */
    RECHTS
}
