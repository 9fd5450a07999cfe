package org.jallelin.robot.en;

/**
 * Robot class providing easier access to robot motors, sensor etc.
 *
 */
public class XRobot {

    // MODE
    public static final EWaitingMode START = EWaitingMode.START;
    public static final EWaitingMode WAIT = EWaitingMode.WAIT;

    // DIRECTION
    public static final EDirection FORWARD = EDirection.FORWARD;
    public static final EDirection BACKWARD = EDirection.BACKWARD;

    // SOUND
    public static final ESound FLUTE = ESound.FLUTE;
    public static final ESound PIANO = ESound.PIANO;
    public static final ESound XYLOPHONE = ESound.XYLOPHONE;

    /**
     * Created when XRobot is initialized, which also runs XAdapter.initFactory() through the
     * XObjectFactory constructor. All code reaching the factory here shares this one instance.
     */
    public static final IObjectFactory objectFactory = new XObjectFactory();

    /**
     * Protected constructor: shouldn't be initialized elsewhere
     */
    protected XRobot() {
    }
}
