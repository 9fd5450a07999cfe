package org.jallelin.robot.de;

/**
 * Roboterschnittstelle.
 * <p>
 * Diese Klasse beschreibt alles, was ein Roboter versteht.
 * </p>
 */

public class XRoboter {

    /**
     * Aliases let robot programs write STARTEN, VORWAERTS or KLAVIER without the enum prefix; they
     * are the enum constants themselves.
     */
    public static final EWartemodus STARTEN = EWartemodus.STARTEN;
    public static final EWartemodus ABWARTEN = EWartemodus.ABWARTEN;
    public static final ERichtung VORWAERTS = ERichtung.VORWAERTS;
    public static final ERichtung RUECKWAERTS = ERichtung.RUECKWAERTS;
    public static final EKlang FLOETE = EKlang.FLOETE;
    public static final EKlang KLAVIER = EKlang.KLAVIER;
    public static final EKlang XYLOPHON = EKlang.XYLOPHON;

    // Die Objektfabrik ist das Bindeglied zwischen der Facette "Befehlsablauf" und der Facette "Roboterobjekte".
    // Letztere sind verborgen hinter ihren Interfaces.

    /**
     * Objektfabrik zum Erzeugen der Roboterobjekte.
     */
    public static final IObjektfabrik objektfabrik = new XObjektfabrik();

    /**
     * Konstruktor.
     */
    protected XRoboter() {

    }

}
