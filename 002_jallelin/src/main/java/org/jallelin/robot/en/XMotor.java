/*
 * Exposes one motor through the IMotor interface by forwarding each call to the core CMotor bound
 * to the requested port. Every command that changes the motor's state follows the same order:
 * start the shared transaction, issue the core command with that transaction, then commit it. Each
 * query reads the core motor directly without a transaction. The commit flag is true only when the
 * caller passes EWaitingMode.WAIT, and every other command commits with false.
 */
package org.jallelin.robot.en;

import org.jallelin.robot.core.CMotor;

/**
 * Motor class implementation.
 *
 */
class XMotor implements IMotor {
    /**
     * Core motor for this port, fixed when the wrapper is constructed.
     */
    private final CMotor mMotor;
    /**
     * One transaction object per wrapper, reused by every command; a command must call start
     * before its core call and commit after it.
     */
    private final CMotor.XTransaction mMotorTransaction;

    XMotor(final EMotorPort port) {
        // Maps the public port enum to the core enum by ordinal, so both enums must list their
        // constants in the same order; an ordinal past the end of the core enum throws
        // ArrayIndexOutOfBoundsException.
        mMotor = CMotor.getMotor(org.jallelin.robot.defs.EMotorPort.values()[port.ordinal()]);
        mMotorTransaction = new CMotor.XTransaction(mMotor);
    }

    /* IMotor interface methods. */
    @Override
    public void setCorrectionFactor(final float factor) {
        mMotor.setTachoCountCorrectionFactor(factor);
    }


    @Override
    public float getPosition() {
        // Math.round turns the float into an int, which is widened back to float, so callers get
        // whole numbers only; for example 12.5 becomes 13.0 and -12.5 becomes -12.0.
        return Math.round(mMotor.getPosition());
    }


    @Override
    public void resetPosition() {
        mMotorTransaction.start();
        mMotor.resetPosition();
        mMotorTransaction.commit(false);
    }


    @Override
    public float getSpeed() {
        return mMotor.getSpeed();
    }


    @Override
    public float getTargetSpeed() {
        return mMotor.getTargetSpeed();
    }


    @Override
    public void setTargetSpeed(final float speed) {
        mMotorTransaction.start();
        mMotor.setTargetSpeed(mMotorTransaction, speed);
        mMotorTransaction.commit(false);
    }


    @Override
    public float getTargetAcceleration() {
        return mMotor.getTargetAcceleration();
    }


    @Override
    public void setTargetAcceleration(final float acceleration) {
        mMotorTransaction.start();
        mMotor.setTargetAcceleration(mMotorTransaction, acceleration);
        mMotorTransaction.commit(false);
    }


    @Override
    public float getMaxSpeed() {
        return mMotor.getMaxSpeed();
    }


    @Override
    public void setTargetSpeedToMax() {
        mMotorTransaction.start();
        mMotor.setTargetSpeedToMax(mMotorTransaction);
        mMotorTransaction.commit(false);
    }


    @Override
    public float getMaxAcceleration() {
        return mMotor.getMaxAcceleration();
    }


    @Override
    public void setTargetAccelerationToMax() {
        mMotorTransaction.start();
        mMotor.setTargetAccelerationToMax(mMotorTransaction);
        mMotorTransaction.commit(false);
    }


    @Override
    public void rotate(final EDirection direction) {
        mMotorTransaction.start();
        // FORWARD maps to true, and any other direction, including null, maps to false.
        mMotor.startRotationUnlimited(mMotorTransaction, (EDirection.FORWARD == direction));
        mMotorTransaction.commit(false);
    }


    @Override
    public void rotateTime(final float time, final EDirection direction, final EWaitingMode mode) {
        mMotorTransaction.start();
        mMotor.startRotationTimeLimited(mMotorTransaction, time, (EDirection.FORWARD == direction));
        // The commit argument is true only for WAIT, so START, or any other mode, commits with
        // false.
        mMotorTransaction.commit((EWaitingMode.WAIT == mode));
    }


    @Override
    public void rotateByAngle(final float angle, final EWaitingMode mode) {
        mMotorTransaction.start();
        // Calls the same core method as rotateToPosition; the only difference is that this one
        // passes true as the last argument.
        mMotor.startRotationPosLimited(mMotorTransaction, angle, true);
        mMotorTransaction.commit((EWaitingMode.WAIT == mode));
    }

    @Override
    public void rotateToPostion(final float position, final EWaitingMode mode) {
        // The misspelled method name stays part of the interface and delegates to the correctly
        // spelled method.
        rotateToPosition(position, mode);
    }

    @Override
    public void rotateToPosition(final float position, final EWaitingMode mode) {
        mMotorTransaction.start();
        mMotor.startRotationPosLimited(mMotorTransaction, position, false);
        mMotorTransaction.commit((EWaitingMode.WAIT == mode));
    }


    @Override
    public void waitUntilRotationCompleted() {
        mMotorTransaction.waitUntilMotionCompleted();
    }


    @Override
    public void stopRotation(final EWaitingMode mode) {
        // When the motor is not moving, no transaction is started, so the waiting mode has no
        // effect.
        if (mMotor.isMoving()) {
            mMotorTransaction.start();
            mMotor.stopRotation(mMotorTransaction);
            mMotorTransaction.commit((EWaitingMode.WAIT == mode));
        }
    }

    @Override
    public void releaseControl() {
        mMotorTransaction.start();
        // Puts the motor into the core's float mode within a transaction that commits without the
        // wait flag.
        mMotor.setToFloatMode(mMotorTransaction);
        mMotorTransaction.commit(false);
    }


    @Override
    public boolean isMoving() {
        return mMotor.isMoving();
    }


    @Override
    public boolean isStalled() {
        return mMotor.isStalled();
    }
}
