/*
 * Builds the robot's device wrappers, and its constructor initialises the adapter factory before
 * any wrapper can be created. The console, speaker and timer wrappers read XAdapter.getFactory()
 * in their field initialisers, so creating them through this factory keeps that order. Each create
 * call returns a new wrapper, and motors and pilots convert their port enums to the core enums by
 * ordinal.
 */
package org.jallelin.robot.en;

import org.jallelin.robot.adapter.XAdapter;

/**
 * Robot object factory implementation.
 *
 */
class XObjectFactory implements IObjectFactory {
    XObjectFactory() {
        // Runs before any create method can be called on this instance, so every wrapper built
        // here sees an initialised adapter factory.
        XAdapter.initFactory();
    }

    /* IObjectFactory interface methods. */
    @Override
    public IMotor createMotor(final EMotorPort port) {
        return new XMotor(port);
    }


    @Override
    public IPilot createPilot(final EMotorPort leftPort, final EMotorPort rightPort) {
        return new XPilot(leftPort, rightPort);
    }


    @Override
    public IPilot createPilot(final EMotorPort leftPort, final EMotorPort rightPort, final float wheelDiameter, final float trackWidth) {
        return new XPilot(leftPort, rightPort, wheelDiameter, trackWidth);
    }


    @Override
    public ITouchSensor createTouchSensor(final EButton button) {
        // A button-based touch sensor, mapped to a core button type by ordinal.
        return new XTouchSensor(button);
    }

    @Override
    public ITouchSensor createTouchSensor(final ESensorPort port) {
        return new XTouchSensor(port);
    }


    @Override
    public ISensor createSoundSensor(final ESensorPort port) {
        // Sound and ultrasonic sensors use the generic XSensor with a fixed core sensor type,
        // while touch and light sensors have their own wrapper classes.
        return new XSensor(port, org.jallelin.robot.defs.ESensorType.SOUND_SENSOR);
    }


    @Override
    public ILightSensor createLightSensor(final ESensorPort port) {
        return new XLightSensor(port);
    }


    @Override
    public ISensor createUltrasonicSensor(final ESensorPort port) {
        return new XSensor(port, org.jallelin.robot.defs.ESensorType.ULTRASONIC_SENSOR);
    }


    @Override
    public IDisplay createDisplay() {
        return new XDisplay();
    }


    @Override
    public ISpeaker createSpeaker() {
        return new XSpeaker();
    }


    @Override
    public ITimer createTimer() {
        return new XTimer();
    }


    @Override
    public IPCConsole createPCConsole() {
        return new XPCConsole();
    }
}
