package org.jallelin.robot.de;

/**
 * Sensoranschlüsse.
 */
public enum ESensoranschluss {
    /**
     * Anschluss S1.
     */
    S1,
    /**
     * Anschluss S2.
     */
    S2,
    /**
     * Anschluss S3.
     */
    S3,
    /**
     * Anschluss S4.
     */
    S4
}
