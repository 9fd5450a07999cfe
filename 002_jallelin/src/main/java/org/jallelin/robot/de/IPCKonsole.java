package org.jallelin.robot.de;

/**
 * Steuerung der PC-Konsole.
 */
public interface IPCKonsole {

    /**
     * Baut die Verbindung zum PC auf.
     */
    void baueVerbindungAuf();

    /**
     * Beendet die Verbindung zum PC.
     */
    void trenneVerbindung();

    /**
     * Sendet eine Nachricht ohne Zeilenumbruch.
     * @param pNachricht Nachricht
     */
    void schreibe(String pNachricht);

    /**
     * Sendet eine Nachricht komplett mit Zeilenumbruch.
     * @param pNachricht Nachricht
     */
    void schreibeZeile(String pNachricht);

}
