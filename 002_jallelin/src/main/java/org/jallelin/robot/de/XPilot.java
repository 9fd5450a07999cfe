package org.jallelin.robot.de;

import org.jallelin.robot.core.CPilot;
import org.jallelin.robot.defs.D;
import org.jallelin.robot.defs.EMotorPort;

/**
 * Objekt "Pilot" als Binding.
 * <p>
 * Über Objekte vom Typ dieses Interface verfügt jeder Robotertyp
 * mit zwei Motoren, welche exakt mit der gleichen Geschwindigkeit laufen können.
 * </p>
 */

class XPilot implements IPilot {

    // Motoren-Pilot
    private CPilot mPilot;

    //  Methoden

    /**
     * Konstruktor.
     *
     * @param pLinkerAnschluss  EMotoranschluss
     * @param pRechterAnschluss EMotoranschluss
     */
    XPilot(final EMotoranschluss pLinkerAnschluss, final EMotoranschluss pRechterAnschluss) {

        // Ports are mapped by ordinal, as in XMotor; the pilot comes from getPilotSingleton rather
        // than being built here.
        mPilot = CPilot.getPilotSingleton(EMotorPort.values()[pLinkerAnschluss.ordinal()], EMotorPort.values()[pRechterAnschluss.ordinal()]);
    }

    /**
     * Konstruktor mit Werten.
     *
     * @param pLinkerAnschluss  EMotoranschluss
     * @param pRechterAnschluss EMotoranschluss
     * @param pRaddurchmesser   Radgröße
     * @param pSpurweite        Radabstand zueinander
     */
    XPilot(final EMotoranschluss pLinkerAnschluss, final EMotoranschluss pRechterAnschluss, final float pRaddurchmesser,
           final float pSpurweite) {
        // This constructor expects wheel diameter first and track width second, in the order
        // handed to getPilotSingleton.
        mPilot = CPilot.getPilotSingleton(EMotorPort.values()[pLinkerAnschluss.ordinal()], EMotorPort.values()[pRechterAnschluss.ordinal()],
                pRaddurchmesser, pSpurweite);

    }




    @Override
    public void warteEndeAb() {
        mPilot.waitUntilCompleted();
    }


    @Override
    public void halteAn(final EWartemodus pWartemodus) {

        // Unlike XMotor.halteAn, there is no isMoving check; the stop always goes to the pilot.
        // Waits only with ABWARTEN.
        mPilot.stopMotion(EWartemodus.ABWARTEN == pWartemodus);

    }

    // einstellen

    /**
     * liefert den aktuellen <code>Raddurchmesser</code> der Räder.
     */
    @Override
    public float holeRaddurchmesser() {

        return mPilot.getWheelDiameter();

    }

    /**
     * Setzt den <code>durchmesser</code> der Räder auf einen neuen Wert.
     *
     * @param pDurchmesser in Millimeter
     */
    @Override
    public void setzeRaddurchmesser(final float pDurchmesser) {

        mPilot.setWheelDiameter(pDurchmesser);

    }

    @Override
    public float holeRadabstand() {

        // The deprecated pair reads and writes the same track width as holeSpurweite and
        // setzeSpurweite, so both views always agree.
        return mPilot.getTrackWidth();

    }

    @Override
    public void setzeRadabstand(final float pAbstand) {

        mPilot.setTrackWidth(pAbstand);

    }

    /**
     * Liefert den aktuellen Spurweite.
     *
     * @return in Millimeter
     */
    @Override
    public float holeSpurweite() {

        return mPilot.getTrackWidth();

    }

    /**
     * Setzt den Radabstand.
     *
     * @param pAbstand in Millimeter
     */
    @Override
    public void setzeSpurweite(final float pAbstand) {

        mPilot.setTrackWidth(pAbstand);

    }

    @Override
    public float holeGeschwindigkeit() {

        return mPilot.getSpeed();

    }

    // einstellen

    @Override
    public float holeSollgeschwindigkeit() {

        return mPilot.getTargetSpeed();

    }

    @Override
    public void setzeSollgeschwindigkeit(final float pGeschwindigkeit) {

        mPilot.setTargetSpeed(pGeschwindigkeit);

    }

    @Override
    public float holeMaximalgeschwindigkeit() {

        return mPilot.getMaxSpeed();

    }

    @Override
    public void setzeSollgeschwindigkeitMaximal() {

        mPilot.setTargetSpeedToMax();

    }

    @Override
    public float holeSollbeschleunigung() {

        return mPilot.getTargetAcceleration();

    }

    @Override
    public void setzeSollbeschleunigung(final float pBeschleunigung) {

        mPilot.setTargetAcceleration(pBeschleunigung);

    }

    @Override
    public float holeMaximalbeschleunigung() {

        return mPilot.getMaxAcceleration();

    }

    @Override
    public void setzeSollbeschleunigungMaximal() {

        mPilot.setTargetAccelerationToMax();

    }


    // messen

    @Override
    public float holeTachostand() {

        return mPilot.getTachoCount();

    }

    @Override
    public float holeAusrichtungswinkel() {

        return mPilot.getOrientation();

    }

    @Override
    public void setzeZaehlerstaendeZurueck() {

        mPilot.resetCounters();

    }

    // Fahren

    @Override
    public void fahreGerade(final ERichtung pRichtung) {

        // True only for VORWAERTS; RUECKWAERTS and null drive backward.
        mPilot.moveStraight(ERichtung.VORWAERTS == pRichtung);

    }

    @Override
    public void fahreGerade(final float pEntfernung, final EWartemodus pWartemodus) {

        mPilot.moveStraight(pEntfernung, EWartemodus.ABWARTEN == pWartemodus);

    }

    @Override
    public void fahreLenkung(final float pKruemmung, final ERichtung pRichtung) {

        // Curvature goes to the pilot unchanged; 0 means straight, as the interface states.
        mPilot.moveCurvature(pKruemmung, ERichtung.VORWAERTS == pRichtung);

    }

    @Override
    public void fahreRadius(final float pRadius, final ERichtung pRichtung) {

        mPilot.moveRadius(pRadius, ERichtung.VORWAERTS == pRichtung);

    }

    /**
     * Example: radius 100 mm and 90 degrees give DEGREE_TO_RAD_F (pi/180) * 100 * 90 ≈ 157.08 mm of
     * arc length as the first moveArc argument.
     */
    @Override
    public void fahreRadius(final float pRadius, final float pMittelpunktswinkel,
                            final EWartemodus pWartemodus) {

        // Grad in Bogenmaß umgerechnet ergibt mit dem Radius die Bogenlänge
        mPilot.moveArc(D.DEGREE_TO_RAD_F * pRadius * pMittelpunktswinkel, pMittelpunktswinkel, EWartemodus.ABWARTEN == pWartemodus);

    }

    @Override
    public void fahreBogen(final float pRadius, final float pMittelpunktswinkel,
                           final EWartemodus pWartemodus) {

        // pRadius goes to moveArc as is, in the slot where fahreRadius passes a computed arc
        // length.
        mPilot.moveArc(pRadius, pMittelpunktswinkel, EWartemodus.ABWARTEN == pWartemodus);

    }

    // Drehen

    @Override
    public void dreheUmWinkel(final float pWinkel,EWartemodus pWartemodus) {

        // Positive angles turn right per the interface; the call waits only with ABWARTEN.
        mPilot.rotateByAngle(pWinkel, EWartemodus.ABWARTEN == pWartemodus);

    }

    @Override
    public void dreheZuAusrichtungswinkel(final float pWinkel,EWartemodus pWartemodus) {

        // Target is relative to the orientation that setzeZaehlerstaendeZurueck last reset to
        // zero.
        mPilot.rotateToOrientation(pWinkel, EWartemodus.ABWARTEN == pWartemodus);

    }


    @Override
    public boolean istInBewegung() {

        return mPilot.isMoving();
    }

}
