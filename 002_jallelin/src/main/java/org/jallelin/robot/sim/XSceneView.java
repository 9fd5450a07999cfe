/*
 * Shows the simulated scene (floor with a luminosity overlay, then the wall) with the session's
 * robot drawn as a sprite on top, and lets the user move or rotate that robot with the left mouse
 * button. Mouse callbacks only record the cursor position and a DragInfo in volatile fields. The
 * work happens when trackGraphics() queues TrackGraphicsHandler on the Swing event thread, which
 * reads those fields, updates the cursor shape, applies drag steps to the robot and slowly pans
 * the view center toward the robot or the drag target. Every eighth such run, updateGraphics()
 * pushes the robot's latest position and the view center to XSpriteView. A press within 50 pixels
 * of the robot moves it, 50 to 120 pixels rotates it, and a press farther away does nothing.
 */
package org.jallelin.robot.sim;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.io.File;

import javax.swing.ImageIcon;
import javax.swing.SwingUtilities;
import javax.swing.border.LineBorder;

import org.jallelin.robot.defs.D;

public class XSceneView extends XSpriteView {
    /**
     * Range of the scaling step that setScaling accepts and calculateScale clamps to.
     */
    public static final int MAX_SCALING = 10;
    public static final int MIN_SCALING = 1;
    /**
     * Session 0; the view shows and edits this session's robot and checks its state before
     * allowing a drag.
     */
    public static final XSession sSession = XSimulationModel.getRobotSession(0);
    /**
     * Screen distance in pixels within which the view center stops following its focus point in
     * run().
     */
    private static final float DIST1 = 120.0f;
    private static final float DIST2 = 200.0f;
    private static final float DIST2REL = 1.6666666f;
    private static final int PREFERRED_LENGTH = 500;
    /**
     * Equals 1/((200/120)^2 - 1), so the scroll ramp in run() reaches its full rate exactly when
     * the scaled gap is 200/120.
     */
    private static final float V_SCROLL_FACTOR = 0.56250006f;
    /**
     * Largest fraction of the remaining gap that the view center closes per run() call, per axis.
     */
    private static final float V_SCROLL_MAX = 0.01f;
    private final Cursor mCursorCanMove;
    private final Cursor mCursorCanRotate;
    private final Cursor mCursorMove;
    private final Cursor mCursorRotate;
    /**
     * Non-null only while a left-button drag is in progress; written by MouseHandler and read by
     * TrackGraphicsHandler.
     */
    private volatile DragInfo mDragInfo = null;
    /**
     * Last known cursor position in component pixels; null after the mouse leaves the view with no
     * drag active.
     */
    private volatile Point mPtCursor = null;
    private final XRobot mRobot;
    private volatile XRobot.XDynamicData mRobotDD;
    private final TrackGraphicsHandler mTrackGraphicsHandler = new TrackGraphicsHandler();
    /**
     * Physical point the view should center on; run() replaces it with a new object on each scroll
     * step, and updateGraphics() hands it to the superclass.
     */
    private volatile Point2D.Float mViewCenter;

    /**
     * Starts centered on the robot's current position, with the scale taken from the stored
     * scaling preference; with enableMouse false the view only displays and has no drag handling.
     */
    XSceneView(boolean enableMouse) {
        XRobot robot = XSimulationModel.getRobotSession(0).getRobot();
        this.mRobot = robot;
        this.mRobotDD = robot.getDynamicData();
        sSession.updateGraphics(this.mRobotDD);
        Point2D.Float f = new Point2D.Float(this.mRobotDD.getRobotX(), this.mRobotDD.getRobotY());
        this.mViewCenter = f;
        super.init(XScene.BOUNDS, robot.getEnclosingRect(null), calculateScale(XPreferences.getReadInstance().getViewScaling()), this.mViewCenter, f);
        // Used both as preferred and minimum size.
        Dimension dim = new Dimension(PREFERRED_LENGTH, PREFERRED_LENGTH);
        setPreferredSize(dim);
        setMinimumSize(dim);
        setBorder(new LineBorder(Color.black, 1));
        setBackground(Color.lightGray);
        if (enableMouse) {
            MouseHandler mouseHandler = new MouseHandler();
            addMouseListener(mouseHandler);
            addMouseMotionListener(mouseHandler);
        }
        // A backslash file separator identifies Windows, which gets the 32x32 cursor images; other
        // platforms get the 24x24 ones.
        boolean platformWindows = '\\' == File.separatorChar;
        ClassLoader classLoader = getClass().getClassLoader();
        Image imgCanMove = platformWindows ? new ImageIcon(classLoader.getResource("resources/images/CanMove32x32.gif")).getImage() : new ImageIcon(classLoader.getResource("resources/images/CanMove24x24.gif")).getImage();
        Image imgMove = platformWindows ? new ImageIcon(classLoader.getResource("resources/images/Move32x32.gif")).getImage() : new ImageIcon(classLoader.getResource("resources/images/Move24x24.gif")).getImage();
        Image imgCanRotate = platformWindows ? new ImageIcon(classLoader.getResource("resources/images/CanRotate32x32.gif")).getImage() : new ImageIcon(classLoader.getResource("resources/images/CanRotate24x24.gif")).getImage();
        Image imgRotate = platformWindows ? new ImageIcon(classLoader.getResource("resources/images/Rotate32x32.gif")).getImage() : new ImageIcon(classLoader.getResource("resources/images/Rotate24x24.gif")).getImage();
        // Hotspot shared by all four cursors; it is the center of the 24x24 images.
        Point point = new Point(12, 12);
        Toolkit toolkit = Toolkit.getDefaultToolkit();
        this.mCursorCanMove = toolkit.createCustomCursor(imgCanMove, point, "RobotCanMove");
        this.mCursorMove = toolkit.createCustomCursor(imgMove, point, "RobotMove");
        this.mCursorCanRotate = toolkit.createCustomCursor(imgCanRotate, point, "RobotCanRotate");
        this.mCursorRotate = toolkit.createCustomCursor(imgRotate, point, "RobotRotate");
    }

    /**
     * Queues one tracking step on the event thread; callers drive the view by calling this
     * repeatedly, and every eighth step also refreshes the display.
     */
    void trackGraphics() {
        SwingUtilities.invokeLater(this.mTrackGraphicsHandler);
    }

    /**
     * Called every eighth tracking step: refreshes the cached dynamic data, lets the session
     * update its graphics, moves the sprite to the robot and re-applies the current view center.
     */
    private void updateGraphics() {
        this.mRobotDD = this.mRobot.getDynamicData();
        sSession.updateGraphics(this.mRobotDD);
        setSpritePosition(new Point2D.Float(this.mRobotDD.getRobotX(), this.mRobotDD.getRobotY()), true);
        setViewCenter(this.mViewCenter);
    }

    /**
     * Out-of-range values are ignored here, leaving the scale unchanged.
     */
    void setScaling(int newScaling) {
        if (newScaling >= MIN_SCALING && newScaling <= MAX_SCALING) {
            setScale(calculateScale(newScaling));
        }
    }

    /**
     * Maps scaling exponentially to a scale factor, each step multiplying it by e^0.2 (about
     * 1.22). A scaling of 1 gives about 0.73 and 10 gives 0.6*e^2, about 4.43; out-of-range input
     * is clamped first.
     */
    private static float calculateScale(int scaling) {
        if (scaling < MIN_SCALING) {
            scaling = MIN_SCALING;
        } else if (scaling > MAX_SCALING) {
            scaling = MAX_SCALING;
        }
        return 0.6f * (float) Math.exp(0.2 * scaling);
    }

    /**
     * Brings an angle into [0, 2π) with at most one shift of 2π, so the input must lie in [-2π,
     * 4π); for example -0.5 becomes about 5.78.
     */
    private float restrictedAngle(float rad) {
        if (rad < 0.0f) {
            return rad + D.TWO_PI_F;
        }
        return rad >= D.TWO_PI_F ? rad - D.TWO_PI_F : rad;
    }

    /**
     * Returns the screen angle in [0, 2π) of the vector from the cursor to the robot. Since screen
     * y grows downward, angles run clockwise on screen. atan covers only half a turn, so the sign
     * of deltaX picks the quadrant: deltaX -10, deltaY 10 gives atan(-1) = -π/4, then π - π/4 =
     * 3π/4. A cursor exactly on the robot gives 0.
     */
    private float getCurrentPhi(Point cursor, XRobot.XDynamicData rdd) {
        Point ptRobot = transformPhysicalPosToScreen(rdd.getRobotX(), rdd.getRobotY());
        int deltaX = ptRobot.x - cursor.x;
        int deltaY = ptRobot.y - cursor.y;
        if (0 == deltaX && 0 == deltaY) {
            return 0.0f;
        }
        // On a vertical line the tangent is undefined, so the angle is set directly.
        if (0 == deltaX) {
            return deltaY < 0 ? 1.5f * D.PI_F : 0.5f * D.PI_F;
        }
        double tangent = (double) deltaY / deltaX;
        float phi = (float) Math.atan(tangent);
        return deltaX < 0 ? D.PI_F + phi : tangent < 0.0d ? D.TWO_PI_F + phi : phi;
    }

    /**
     * Antialiasing is off only for the luminosity overlay and is turned back on for the wall.
     */
    @Override
    protected void paintBackgroundImage(Graphics2D g2) {
        XScene scene = XSimulationModel.getScene();
        XFloor floor = scene.getFloor();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        floor.paint(g2);
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
        floor.paintLuminosity(g2, 0.7f);
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        scene.getWall().paint(g2);
    }

    @Override
    protected void paintSprite(Graphics2D g2) {
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        this.mRobot.paint(g2);
    }

    /**
     * State captured at press time: the robot-minus-cursor offset for moves, the cursor angle and
     * robot heading for rotation, which mode applies, and whether the drag paused a running
     * session.
     */
    private class DragInfo {
        int mShiftX;
        int mShiftY;
        float mStartPhi;
        float mStartPhiRobot;
        boolean mRotate = false;
        boolean mRunning = false;

        private DragInfo() {
            this.mShiftX = 0;
            this.mShiftY = 0;
            this.mStartPhi = 0.0f;
            this.mStartPhiRobot = 0.0f;
        }
    }

    /**
     * Tracking step run on the event thread; mCount limits display refreshes to every eighth run.
     */
    private class TrackGraphicsHandler implements Runnable {
        int mCount = 0;

        TrackGraphicsHandler() {
        }

        public void run() {
            boolean positionChanged;
            boolean poseChanged;
            synchronized (XSceneView.this.mViewCenter) {
                Point ptCursor = XSceneView.this.mPtCursor;
                DragInfo dragInfo = XSceneView.this.mDragInfo;
                XRobot.XDynamicData rdd = XSceneView.this.mRobot.getDynamicData();
                // Without a cursor position, only the scroll step below runs.
                if (null != ptCursor) {
                    if (null == dragInfo) {
                        // Cursor feedback uses the same 120 and 50 pixel rings as mousePressed and
                        // is shown only while a press would start a drag.
                        if (XSceneView.sSession.getState() != ESessionState.RUNNING || XPreferences.getReadInstance().getSimBreaksEnabled()) {
                            Cursor cursor = XSceneView.this.getCursor();
                            int cursorType = cursor.getType();
                            Point ptRobot = XSceneView.this.transformPhysicalPosToScreen(rdd.getRobotX(), rdd.getRobotY());
                            int deltaX = ptRobot.x - ptCursor.x;
                            int deltaY = ptRobot.y - ptCursor.y;
                            int dist2 = (deltaX * deltaX) + (deltaY * deltaY);
                            // 14400 is 120 squared and 2500 is 50 squared; comparing squared pixel
                            // distances avoids a square root.
                            if (dist2 > 14400) {
                                if (cursorType != Cursor.DEFAULT_CURSOR) {
                                    XSceneView.this.getRootPane().setCursor(Cursor.getDefaultCursor());
                                }
                            } else if (dist2 > 2500) {
                                if (cursor != XSceneView.this.mCursorCanRotate) {
                                    XSceneView.this.getRootPane().setCursor(XSceneView.this.mCursorCanRotate);
                                }
                            } else if (cursor != XSceneView.this.mCursorCanMove) {
                                XSceneView.this.getRootPane().setCursor(XSceneView.this.mCursorCanMove);
                            }
                        }
                    } else {
                        boolean turnedToTarget = false;
                        if (dragInfo.mRotate) {
                            // The heading should change by as much as the cursor's angle around
                            // the robot has changed since the press: press at angle 1.0 with
                            // heading 2.0, move the cursor to angle 1.3, and the target heading is
                            // 2.3.
                            float currentPhi = XSceneView.this.getCurrentPhi(ptCursor, rdd);
                            float deltaPhi = XSceneView.this.restrictedAngle(currentPhi - dragInfo.mStartPhi);
                            float targetPhi = XSceneView.this.restrictedAngle(dragInfo.mStartPhiRobot + deltaPhi);
                            float oldPhi = rdd.getRobotPhi();
                            turnedToTarget = XSceneView.this.mRobot.setOrientation(targetPhi);
                            // When the full turn is refused, the robot instead creeps 0.01 rad in
                            // the shorter direction, so it turns as far as it is allowed.
                            if (!turnedToTarget) {
                                // Turn still missing is the wanted turn minus the turn already
                                // made since the press, both normalized; wanted 0.5 and made 0.2
                                // give 0.3, which is below π, so the step is +0.01.
                                float remainingTurn = XSceneView.this.restrictedAngle(deltaPhi - XSceneView.this.restrictedAngle(oldPhi - dragInfo.mStartPhiRobot));
                                // Exactly half a turn has no shorter side, so both directions are
                                // tried.
                                if (remainingTurn == D.PI_F) {
                                    poseChanged = XSceneView.this.mRobot.setOrientation(XSceneView.this.restrictedAngle(oldPhi + 0.01f));
                                    if (!poseChanged) {
                                        poseChanged = XSceneView.this.mRobot.setOrientation(XSceneView.this.restrictedAngle(oldPhi + -0.01f));
                                    }
                                } else {
                                    float newPhi = XSceneView.this.restrictedAngle(oldPhi + (remainingTurn < D.PI_F ? 0.01f : -0.01f));
                                    poseChanged = XSceneView.this.mRobot.setOrientation(newPhi);
                                }
                            } else {
                                poseChanged = turnedToTarget;
                            }
                        } else {
                            // Re-adds the press-time offset, so the robot moves with the cursor
                            // rather than jumping onto it.
                            Point2D.Float ptPhysical = XSceneView.this.transformScreenPosToPhysical(ptCursor.x + dragInfo.mShiftX, ptCursor.y + dragInfo.mShiftY);
                            boolean movedToTarget = XSceneView.this.mRobot.setPosition(ptPhysical.x, ptPhysical.y);
                            // If the target is refused, the robot steps 0.5 physical units toward
                            // it instead. The 0.0001 keeps the divisor above zero when target and
                            // position coincide. A gap of (3, 4) has length about 5, giving a
                            // factor of 0.1 and a step of (0.3, 0.4).
                            if (!movedToTarget) {
                                float oldPosX = rdd.getRobotX();
                                float oldPosY = rdd.getRobotY();
                                float deltaX2 = ptPhysical.x - oldPosX;
                                float deltaY2 = ptPhysical.y - oldPosY;
                                double distSquare = (deltaX2 * deltaX2) + (deltaY2 * deltaY2) + 0.0001;
                                float factor = 0.5f / ((float) Math.sqrt(distSquare));
                                float shiftX = deltaX2 * factor;
                                float shiftY = deltaY2 * factor;
                                float newPosX = oldPosX + shiftX;
                                float newPosY = oldPosY + shiftY;
                                boolean steppedDiagonally = XSceneView.this.mRobot.setPosition(newPosX, newPosY);
                                // If the diagonal step is refused, the x part alone and then the y
                                // part alone are tried, letting the robot slide along whatever
                                // blocks one axis.
                                if (!steppedDiagonally) {
                                    positionChanged = XSceneView.this.mRobot.setPosition(newPosX, oldPosY);
                                    if (!positionChanged) {
                                        positionChanged = XSceneView.this.mRobot.setPosition(oldPosX, newPosY);
                                    }
                                } else {
                                    positionChanged = steppedDiagonally;
                                }
                            } else {
                                positionChanged = movedToTarget;
                            }
                            poseChanged = positionChanged;
                        }
                        // Re-read so that the stored pose and the focus point below reflect the
                        // change just made.
                        rdd = XSceneView.this.mRobot.getDynamicData();
                        // Only edits made while the session was stopped become the stored start
                        // pose; a drag that paused a running session is not saved.
                        if (poseChanged && !dragInfo.mRunning) {
                            XPreferences.Write writePrefs = XPreferences.getWriteInstance();
                            writePrefs.setRobotStartX(rdd.getRobotX());
                            writePrefs.setRobotStartY(rdd.getRobotY());
                            writePrefs.setRobotStartPhi(rdd.getRobotPhi());
                            writePrefs.store();
                        }
                    }
                }
                float focusX;
                float focusY;
                // While moving, the view follows the drag target clamped to the scene bounds, so
                // it can lead a blocked robot; otherwise it follows the robot.
                if (null != dragInfo && !dragInfo.mRotate) {
                    Point2D.Float ptTarget = XSceneView.this.transformScreenPosToPhysical(ptCursor.x + dragInfo.mShiftX, ptCursor.y + dragInfo.mShiftY);
                    if (ptTarget.x < 0.0f) {
                        focusX = 0.0f;
                    } else if (ptTarget.x > XScene.BOUNDS.width) {
                        focusX = XScene.BOUNDS.width;
                    } else {
                        focusX = ptTarget.x;
                    }
                    if (ptTarget.y < 0.0f) {
                        focusY = 0.0f;
                    } else if (ptTarget.y > XScene.BOUNDS.height) {
                        focusY = XScene.BOUNDS.height;
                    } else {
                        focusY = ptTarget.y;
                    }
                } else {
                    focusX = rdd.getRobotX();
                    focusY = rdd.getRobotY();
                }
                // Let the view center follow the focus point gradually once it drifts too far away
                float zoom = XSceneView.this.getScale() / XSceneView.DIST1;
                // Gaps are multiplied by getScale()/DIST1, so the scroll rules below work on the
                // gap measured in multiples of DIST1.
                float dx = (XSceneView.this.mViewCenter.x - focusX) * zoom;
                // No movement while the scaled gap is at most 1; above that the rate rises
                // linearly in the gap's square up to V_SCROLL_MAX at 200/120 and stays there. A
                // scaled gap of 1.5 gives (2.25 - 1) * 0.5625 ≈ 0.70, so the center moves about
                // 0.7% of the way toward the focus on that axis.
                float zoomX = ((dx * dx) - 1.0f) * XSceneView.V_SCROLL_FACTOR;
                float minusFactorX = zoomX < 0.0f ? 0.0f : zoomX > 1.0f ? XSceneView.V_SCROLL_MAX : XSceneView.V_SCROLL_MAX * zoomX;
                float dy = (XSceneView.this.mViewCenter.y - focusY) * zoom;
                float zoomY = ((dy * dy) - 1.0f) * XSceneView.V_SCROLL_FACTOR;
                float minusFactorY = zoomY < 0.0f ? 0.0f : zoomY > 1.0f ? XSceneView.V_SCROLL_MAX : XSceneView.V_SCROLL_MAX * zoomY;
                // Each axis is blended toward the focus on its own.
                XSceneView.this.mViewCenter = new Point2D.Float(((1.0f - minusFactorX) * XSceneView.this.mViewCenter.x) + (minusFactorX * focusX), ((1.0f - minusFactorY) * XSceneView.this.mViewCenter.y) + (minusFactorY * focusY));
            }
            // The new center reaches the screen only through updateGraphics, on every eighth run.
            this.mCount++;
            if (8 == this.mCount) {
                this.mCount = 0;
                XSceneView.this.updateGraphics();
            }
        }
    }

    /**
     * Listener methods only update mPtCursor and mDragInfo; robot changes happen later in
     * TrackGraphicsHandler.
     */
    private class MouseHandler extends MouseAdapter {
        MouseHandler() {
        }

        public void mousePressed(MouseEvent mevt) {
            // The position is recorded for any button so tracking follows the cursor; only button
            // 1 can start a drag.
            XSceneView.this.mPtCursor = new Point(mevt.getX(), mevt.getY());
            if ((XSceneView.sSession.getState() != ESessionState.RUNNING || XPreferences.getReadInstance().getSimBreaksEnabled()) && 1 == mevt.getButton()) {
                XRobot.XDynamicData rdd = XSceneView.this.mRobot.getDynamicData();
                Point ptRobot = XSceneView.this.transformPhysicalPosToScreen(rdd.getRobotX(), rdd.getRobotY());
                int deltaX = ptRobot.x - XSceneView.this.mPtCursor.x;
                int deltaY = ptRobot.y - XSceneView.this.mPtCursor.y;
                int dist2 = (deltaX * deltaX) + (deltaY * deltaY);
                // Presses farther than 120 pixels from the robot start no drag.
                if (dist2 <= 14400) {
                    DragInfo dragInfo = new DragInfo();
                    dragInfo.mRotate = dist2 > 2500;
                    if (dragInfo.mRotate) {
                        dragInfo.mStartPhi = XSceneView.this.getCurrentPhi(XSceneView.this.mPtCursor, rdd);
                        dragInfo.mStartPhiRobot = rdd.getRobotPhi();
                        XSceneView.this.getRootPane().setCursor(XSceneView.this.mCursorRotate);
                    } else {
                        // Screen offset from cursor to robot, re-added to each cursor position
                        // while dragging.
                        dragInfo.mShiftX = deltaX;
                        dragInfo.mShiftY = deltaY;
                        XSceneView.this.getRootPane().setCursor(XSceneView.this.mCursorMove);
                    }
                    // A running session, which can reach this point only with breaks enabled, is
                    // paused for the drag; mRunning lets release resume it and keeps the pose from
                    // being stored as the start pose.
                    if (XSceneView.sSession.getState() == ESessionState.RUNNING) {
                        XSceneView.sSession.pause();
                        dragInfo.mRunning = true;
                    }
                    // Assigned only after its fields are set, so readers of the volatile field see
                    // a complete object.
                    XSceneView.this.mDragInfo = dragInfo;
                }
            }
        }

        /**
         * Ends any drag and resumes the session only if this drag paused it.
         */
        public void mouseReleased(MouseEvent mevt) {
            if (null != XSceneView.this.mDragInfo) {
                boolean running = XSceneView.this.mDragInfo.mRunning;
                XSceneView.this.mDragInfo = null;
                if (running) {
                    XSceneView.sSession.resume();
                }
            }
            // A release inside the view continues as an ordinary move; outside, the cursor is
            // reset and its position forgotten.
            if (XSceneView.this.contains(mevt.getX(), mevt.getY())) {
                mouseMoved(mevt);
                return;
            }
            XSceneView.this.getRootPane().setCursor(Cursor.getDefaultCursor());
            XSceneView.this.mPtCursor = null;
        }

        public void mouseMoved(MouseEvent mevt) {
            XSceneView.this.mPtCursor = new Point(mevt.getX(), mevt.getY());
        }

        public void mouseDragged(MouseEvent mevt) {
            XSceneView.this.mPtCursor = new Point(mevt.getX(), mevt.getY());
        }

        public void mouseEntered(MouseEvent mevt) {
            XSceneView.this.mPtCursor = new Point(mevt.getX(), mevt.getY());
        }

        public void mouseExited(MouseEvent mevt) {
            // During a drag the cursor position is kept, so dragging continues outside the view
            // until release.
            if (null == XSceneView.this.mDragInfo) {
                XSceneView.this.mPtCursor = null;
                if (XSceneView.this.getCursor().getType() != Cursor.DEFAULT_CURSOR) {
                    XSceneView.this.getRootPane().setCursor(Cursor.getDefaultCursor());
                }
            }
        }
    }
}
