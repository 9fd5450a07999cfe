/*
 * Exposes a two-motor drive base through IPilot by delegating to a core CPilot obtained from
 * CPilot.getPilotSingleton. Each EDirection becomes a boolean that is true only for FORWARD. Each
 * EWaitingMode becomes a boolean that is true only for WAIT. Apart from moveRadius, which converts
 * its angle to an arc length, every call passes its arguments straight to the core.
 */
package org.jallelin.robot.en;

import org.jallelin.robot.core.CPilot;
import org.jallelin.robot.defs.D;

/**
 * Pilot class implementation.
 *
 */
class XPilot implements IPilot {

    /**
     * Assigned only in the constructors, and every call below goes through it.
     */
    private CPilot mPilot;

    XPilot(final EMotorPort leftPort, final EMotorPort rightPort) {
        // Both ports are mapped by ordinal to the core enum, so the public and core port enums
        // must declare their constants in the same order.
        mPilot = CPilot.getPilotSingleton(org.jallelin.robot.defs.EMotorPort.values()[leftPort.ordinal()], org.jallelin.robot.defs.EMotorPort.values()[rightPort.ordinal()]);
    }

    XPilot(final EMotorPort leftPort, final EMotorPort rightPort, final float wheelDiameter, final float trackWidth) {
        // This overload also passes the wheel diameter and track width to the core pilot factory
        // method.
        mPilot = CPilot.getPilotSingleton(org.jallelin.robot.defs.EMotorPort.values()[leftPort.ordinal()], org.jallelin.robot.defs.EMotorPort.values()[rightPort.ordinal()], wheelDiameter, trackWidth);
    }

    /* IPilot interface methods. */
    @Override
    public float getWheelDiameter() {
        return mPilot.getWheelDiameter();
    }


    @Override
    public void setWheelDiameter(final float diameter) {
        mPilot.setWheelDiameter(diameter);
    }


    @Override
    public float getWheelbase() {
        // Wheelbase and track width read and write the same core property, so setWheelbase and
        // setTrackWidth overwrite each other.
        return mPilot.getTrackWidth();
    }


    @Override
    public void setWheelbase(final float wheelbase) {
        mPilot.setTrackWidth(wheelbase);
    }


    @Override
    public float getTrackWidth() {
        return mPilot.getTrackWidth();
    }


    @Override
    public void setTrackWidth(final float trackWidth) {
        mPilot.setTrackWidth(trackWidth);
    }


    @Override
    public float getSpeed() {
        return mPilot.getSpeed();
    }


    @Override
    public float getTargetSpeed() {
        return mPilot.getTargetSpeed();
    }


    @Override
    public void setTargetSpeed(final float speed) {
        mPilot.setTargetSpeed(speed);
    }

    @Override
    public float getMaxSpeed() {
        return mPilot.getMaxSpeed();
    }


    @Override
    public void setTargetSpeedToMax() {
        mPilot.setTargetSpeedToMax();
    }


    @Override
    public float getTargetAcceleration() {
        return mPilot.getTargetAcceleration();
    }


    @Override
    public void setTargetAcceleration(final float acceleration) {
        mPilot.setTargetAcceleration(acceleration);
    }


    @Override
    public float getMaxAcceleration() {
        return mPilot.getMaxAcceleration();
    }


    @Override
    public void setTargetAccelerationToMax() {
        mPilot.setTargetAccelerationToMax();
    }


    @Override
    public float getTachoCount() {
        return mPilot.getTachoCount();
    }


    @Override
    public float getOrientation() {
        return mPilot.getOrientation();
    }


    @Override
    public void resetCounters() {
        mPilot.resetCounters();
    }


    @Override
    public void moveStraight(final EDirection direction) {
        // This overload has no distance and passes only the direction flag; FORWARD gives true.
        mPilot.moveStraight(EDirection.FORWARD == direction);
    }


    @Override
    public void moveStraight(final float distance, final EWaitingMode mode) {
        // The distance goes through unchanged, and only the wait flag is derived.
        mPilot.moveStraight(distance, EWaitingMode.WAIT == mode);
    }


    @Override
    public void moveCurvature(final float curvature, final EDirection direction) {
        mPilot.moveCurvature(curvature, EDirection.FORWARD == direction);
    }


    @Override
    public void moveRadius(final float radius, final EDirection direction) {
        // Passes the radius unchanged; only the direction becomes a boolean.
        mPilot.moveRadius(radius, EDirection.FORWARD == direction);
    }


    @Override
    public void moveRadius(final float radius, final float angle, final EWaitingMode mode) {
        // Converts the angle from degrees to arc length: DEGREE_TO_RAD_F is pi/180, so arc =
        // radians * radius. E.g. 90 degrees at radius 20 gives about 31.4. The result goes to
        // moveArc with the same angle.
        mPilot.moveArc((D.DEGREE_TO_RAD_F * radius * angle), angle, ((EWaitingMode.WAIT == mode)));
    }


    @Override
    public void moveArc(final float arc, final float angle, final EWaitingMode mode) {
        // The caller supplies the arc length directly, unlike moveRadius, which derives it from
        // the radius and the angle.
        mPilot.moveArc(arc, angle, ((EWaitingMode.WAIT == mode)));
    }


    @Override
    public void rotateByAngle(final float angle, final EWaitingMode mode) {
        mPilot.rotateByAngle(angle, (EWaitingMode.WAIT == mode));
    }


    @Override
    public void rotateToOrientation(final float orientation, final EWaitingMode mode) {
        mPilot.rotateToOrientation(orientation, ((EWaitingMode.WAIT == mode)));
    }


    @Override
    public void waitUntilMotionCompleted() {
        // Delegates to the core's waitUntilCompleted.
        mPilot.waitUntilCompleted();
    }


    @Override
    public void stopMotion(final EWaitingMode mode) {
        // The wait flag is true only for WAIT.
        mPilot.stopMotion((EWaitingMode.WAIT == mode));
    }


    @Override
    public boolean isMoving() {
        return mPilot.isMoving();
    }
}
