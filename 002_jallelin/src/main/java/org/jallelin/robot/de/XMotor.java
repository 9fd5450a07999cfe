/*
 * Drives one motor port through a CMotor, wrapping most commands that change the motor in a
 * start/commit pair on one transaction object created together with the motor. Reads such as
 * speed, position and limits go straight to the CMotor without a transaction. The waiting mode
 * acts only through the commit flag: every method taking an EWartemodus passes true for ABWARTEN,
 * and the other transactional commands always commit with false. warteEndeAb waits through that
 * same transaction object.
 */
package org.jallelin.robot.de;

import org.jallelin.robot.core.CMotor;
import org.jallelin.robot.defs.EMotorPort;

/**
 * Steuerung des Motors.
 * <p>
 * Über Objekte vom Typ dieses Interface verfügen alle Robotertypen.
 * </p>
 */
class XMotor implements IMotor {

    private final CMotor mMotor;
    /**
     * One transaction per XMotor, reused by every command; each mutating call is placed between
     * start and commit.
     */
    private final CMotor.XTransaction mMotorTransaction;

    // motor

    /**
     * Konstruktor.
     * @param pMotor Motortyp A, B oder C
     */
    XMotor(final EMotoranschluss pMotor) {
        // Maps by position, so A, B and C become EMotorPort.values()[0], [1] and [2]; the order of
        // the EMotorPort constants decides the port.
        mMotor = CMotor.getMotor(EMotorPort.values()[pMotor.ordinal()]);
        mMotorTransaction = new CMotor.XTransaction(mMotor);
    }

    // Methoden

    // Einstellungen

    @Override
    public void setzeKorrekturfaktorWinkelstand(final float pKorrekturfaktorWinkel) {
        // The correction factor is set directly on the motor, outside any transaction.
        mMotor.setTachoCountCorrectionFactor(pKorrekturfaktorWinkel);
    }

    // nur lesen

    @Override
    public float holeWinkelstand() {
        return mMotor.getPosition();
    }

    // nur setzen

    @Override
    public void setzeWinkelstandZurueck() {
        mMotorTransaction.start();
        // resetPosition takes no transaction argument, yet it still sits between start and commit.
        mMotor.resetPosition();
        mMotorTransaction.commit(false);
    }

    @Override
    public float holeGeschwindigkeit() {
        return mMotor.getSpeed();
    }

    @Override
    public float holeSollgeschwindigkeit() {
        return mMotor.getTargetSpeed();
    }

    @Override
    public void setzeSollgeschwindigkeit(final float pGeschwindigkeit) {
        mMotorTransaction.start();
        mMotor.setTargetSpeed(mMotorTransaction, pGeschwindigkeit);
        mMotorTransaction.commit(false);
    }

    @Override
    public float holeSollbeschleunigung() {
        return mMotor.getTargetAcceleration();
    }

    @Override
    public void setzeSollbeschleunigung(final float pBeschleunigung) {
        mMotorTransaction.start();
        mMotor.setTargetAcceleration(mMotorTransaction, pBeschleunigung);
        mMotorTransaction.commit(false);
    }

    @Override
    public float holeMaximalgeschwindigkeit() {
        return mMotor.getMaxSpeed();
    }

    @Override
    public void setzeSollgeschwindigkeitMaximal() {
        mMotorTransaction.start();
        mMotor.setTargetSpeedToMax(mMotorTransaction);
        mMotorTransaction.commit(false);
    }

    @Override
    public float holeMaximalbeschleunigung() {
        return mMotor.getMaxAcceleration();
    }

    @Override
    public void setzeSollbeschleunigungMaximal() {
        mMotorTransaction.start();
        mMotor.setTargetAccelerationToMax(mMotorTransaction);
        mMotorTransaction.commit(false);
    }

    // aktivitäten

    @Override
    public void drehe(final ERichtung pRichtung) {
        mMotorTransaction.start();
        // Any direction other than VORWAERTS, including null, yields false, since == on enums
        // never throws.
        mMotor.startRotationUnlimited(mMotorTransaction, ERichtung.VORWAERTS == pRichtung);
        mMotorTransaction.commit(false);
    }

    @Override
    public void dreheZeit(final float pSekunden, final ERichtung pRichtung,
                          final EWartemodus pWartemodus) {
        mMotorTransaction.start();
        // Scales seconds by 1000, so 2.5 becomes 2500.0.
        mMotor.startRotationTimeLimited(mMotorTransaction, 1000 * pSekunden, ERichtung.VORWAERTS == pRichtung);
        // commit(true) is used only for ABWARTEN; STARTEN or null give false.
        mMotorTransaction.commit(EWartemodus.ABWARTEN == pWartemodus);
    }

    @Override
    public void dreheUmWinkel(final float pBewegungswinkel, final EWartemodus pWartemodus) {
        mMotorTransaction.start();
        // This is the same call as dreheZuWinkelstand except for the last flag, true here and
        // false there; that flag alone separates turning by an angle from turning to a position.
        mMotor.startRotationPosLimited(mMotorTransaction, pBewegungswinkel, true);
        mMotorTransaction.commit(EWartemodus.ABWARTEN == pWartemodus);
    }

    @Override
    public void dreheZuWinkelstand(final float pWinkelabstand, final EWartemodus pWartemodus) {
        mMotorTransaction.start();
        mMotor.startRotationPosLimited(mMotorTransaction, pWinkelabstand, false);
        mMotorTransaction.commit(EWartemodus.ABWARTEN == pWartemodus);
    }

    @Override
    public void warteEndeAb() {
        // There is no start or commit here; it only waits through the transaction.
        mMotorTransaction.waitUntilMotionCompleted();
    }

    @Override
    public void halteAn(final EWartemodus pWartemodus) {
        // When the motor is not moving, no transaction is opened, so the call returns at once even
        // with ABWARTEN.
        if(mMotor.isMoving()) {
            mMotorTransaction.start();
            mMotor.stopRotation(mMotorTransaction);
            mMotorTransaction.commit(EWartemodus.ABWARTEN == pWartemodus);
        }
    }

    @Override
    public void gebeFrei() {
        mMotorTransaction.start();
        // Float mode is committed with false, so this never waits.
        mMotor.setToFloatMode(mMotorTransaction);
        mMotorTransaction.commit(false);
    }

    // Prüfen

    @Override
    public boolean istInBewegung() {
        return mMotor.isMoving();
    }

    @Override
    public boolean istAusgesetzt() {
        // Reports the stall state from isStalled, which is a separate call from the float mode set
        // by gebeFrei.
        return mMotor.isStalled();
    }

}
