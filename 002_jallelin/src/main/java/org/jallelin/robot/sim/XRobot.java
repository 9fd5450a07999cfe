/*
 * Simulates a two-wheeled differential-drive robot moving among the walls of a scene. The robot
 * builds its motors, wheels, sensors, buttons, display and speaker as child model elements, and it
 * answers the adapter calls that set motor ports, wheel size and track width. The pose is held in
 * DynamicData snapshots. Each updateDynamics step copies the current snapshot, moves it by the
 * motor rotation since the last step, checks the new pose against the wall path, and publishes it
 * by replacing mDD. Graphics and sensors each keep their own snapshot reference, so they read a
 * consistent pose while the next one is computed. Pose edits and dynamics steps both lock
 * mRunMonitor: edits work only while paused, and steps run only while not paused.
 */
package org.jallelin.robot.sim;

import java.awt.Color;
import java.awt.geom.AffineTransform;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;
import java.util.concurrent.atomic.AtomicInteger;

import org.jallelin.robot.defs.EButtonType;
import org.jallelin.robot.defs.EMotorPort;
import org.jallelin.robot.defs.ESensorType;
import org.jallelin.robot.defs.IRobotAdapter;

public class XRobot extends BModelElement implements IRobotAdapter {

  // robot constants
  private static final float TRACK_WIDTH_DEFAULT   = 11.2f;
  private static final float WHEEL_DIAMETER_DEFAULT = 5.6f;
  /**
   * 186.64 equals 13² + 4.2², so this radius reaches the far corners of RECT_BODY. The circle
   * around the robot origin therefore covers every collision rectangle below.
   */
  private static final float EXTENSION_RADIUS       = (float)Math.sqrt(186.64);
  private static final float EXTENSION_DIAMETER     = 2.0f * EXTENSION_RADIUS;
  // robot's bounding rectangles
  private static final Rectangle2D.Float RECT_BODY             = new Rectangle2D.Float(-13.0f, -4.2f, 20.0f, 8.4f);
  /**
   * Like RECT_BODY, these rectangles are in the robot's own frame, with positive x pointing
   * forward (the front touch sensor sits at x 6.4 to 7.0). hasCollision tests them against walls
   * transformed into that frame.
   */
  private static final Rectangle2D.Float RECT_WHEEL_LEFT       = new Rectangle2D.Float(-2.4f, -6.8f,  4.8f, 2.2f);
  private static final Rectangle2D.Float RECT_WHEEL_RIGHT      = new Rectangle2D.Float(-2.4f,  4.6f,  4.8f, 2.2f);
  private static final Rectangle2D.Float RECT_TOUCH_SENSOR_FRONT = new Rectangle2D.Float(6.4f, -4.2f, 0.6f, 8.4f);
  private static final Rectangle2D.Float RECT_TOUCH_SENSOR_BACK  = new Rectangle2D.Float(-13.0f, -4.2f, 0.6f, 8.4f);
  
  // robot dynamics variables
  private volatile DynamicData    mDD;
  /**
   * The snapshot last handed over by prepareGraphicsUpdate, which updateGraphics applies to the
   * drawn transform.
   */
  private volatile DynamicData    mDDGraphics;
  private volatile DynamicData    mDDSensors;
  /**
   * Simulation time in seconds of the last accepted dynamics step, taken from the session's robot
   * clock.
   */
  private volatile double         mTime;
  private volatile double         mDT;
  /**
   * Starts at -1.0, so the very first getDDSensors call passes the 0.005 throttle even at time 0.
   */
  private volatile double         mTLastUpdateSensors; // last update time of sensor data
  // robot geometry
  private volatile double         mTrackWidth  = (double)TRACK_WIDTH_DEFAULT;
  private volatile double         mWheelRadius = 0.5 * (double)WHEEL_DIAMETER_DEFAULT;
  // motor ports
  private volatile EMotorPort     mLeftMotorPort;
  private volatile EMotorPort     mRightMotorPort;
  // run mode
  private volatile boolean        mPausing = false;
  /**
   * Guards mPausing and every replacement of mDD, so a pose edit never interleaves with a dynamics
   * step.
   */
  private final Object            mRunMonitor = new Object();
  /**
   * Serializes the check-and-swap of mDDSensors, which can be called from sensor reads as well as
   * from initialization.
   */
  private final Object            mDDSensorsMonitor = new Object();

  // robot hardware
  private final XMotor.MotorSet   mMotorSet;
  // ambient environment
  private final Path2D.Float      mWallPath = XSimulationModel.getScene().getWallPath();
  // drive wheels
  private final XWheel            mLeftWheel;
  private final XWheel            mRightWheel;
  // sensors
  private final XTouchSensor      mTouchSensorFront;
  private final XTouchSensor      mTouchSensorBack;
  private final XLightSensor      mLightSensorDownward;
  private final XLightSensor      mLightSensorForward;
  private final XUltrasonicSensor mUltrasonicSensorForward;
  private final XUltrasonicSensor mUltrasonicSensorBackward;
  private final XUltrasonicSensor mUltrasonicSensorToLeft;
  private final XUltrasonicSensor mUltrasonicSensorToRight;
  // buttons
  private final XButton           mEnterButton;
  private final XButton           mEscapeButton;
  private final XButton           mLeftButton;
  private final XButton           mRightButton;
  // sound sensor
  private final XSoundSensor      mSoundSensor;
  // display
  private final XDisplay          mDisplay;
  // speaker
  private final XSpeaker          mSpeaker;

  
  /**
   * mWallPath is a field initializer, so it is already set when initVolatileMembers runs its
   * collision test. mMotorSet is still null at that point, which is why the reset path uses only a
   * fresh RotationData.
   */
  XRobot(XSession session) {
    super(session);
    initVolatileMembers();
    mTrackWidth  = (double)TRACK_WIDTH_DEFAULT;
    mWheelRadius = 0.5 * (double)WHEEL_DIAMETER_DEFAULT;
    // Default wiring: the left wheel is driven by port C and the right wheel by port B. setMotors
    // can change this later.
    mLeftMotorPort  = EMotorPort.C;
    mRightMotorPort = EMotorPort.B;
    mMotorSet = new XMotor.MotorSet(this);
    addChild(mMotorSet.getMotor(EMotorPort.A));
    addChild(mMotorSet.getMotor(EMotorPort.B));
    addChild(mMotorSet.getMotor(EMotorPort.C));
    mLeftWheel = new XWheel(this, mLeftMotorPort, mMotorSet);
    // The wheels sit at ±5.7 on the local y axis. This is the centre of the wheel rectangles,
    // which span 4.6 to 6.8 on each side.
    mLeftWheel.setTransform(0.0f, -5.7f, 0.0f);
    addChild(mLeftWheel);
    mRightWheel = new XWheel(this, mRightMotorPort, mMotorSet);
    mRightWheel.setTransform(0.0f, 5.7f, 0.0f);
    addChild(mRightWheel);
    mTouchSensorFront = new XTouchSensor(this, ESensorDirection.FRONT);
    mTouchSensorFront.setTransform(6.7f, 0.0f, 0.0f);
    addChild(mTouchSensorFront);
    mTouchSensorBack = new XTouchSensor(this, ESensorDirection.BACK);
    mTouchSensorBack.setTransform(-12.7f, 0.0f, 0.0f);
    addChild(mTouchSensorBack);
    mLightSensorDownward = new XLightSensor(this, ESensorDirection.DOWNWARD);
    mLightSensorDownward.setTransform(5.4f, 0.0f, 0.0f);
    addChild(mLightSensorDownward);
    mLightSensorForward = new XLightSensor(this, ESensorDirection.FORWARD);
    mLightSensorForward.setTransform(6.0f, 0.0f, 0.0f);
    addChild(mLightSensorForward);
    mUltrasonicSensorForward = new XUltrasonicSensor(this, ESensorDirection.FORWARD);
    mUltrasonicSensorForward.setTransform(-9.8f, 0.0f, 0.0f);
    addChild(mUltrasonicSensorForward);
    mUltrasonicSensorBackward = new XUltrasonicSensor(this, ESensorDirection.BACKWARD);
    mUltrasonicSensorBackward.setTransform(-10.8f, 0.0f, (float)Math.PI);
    addChild(mUltrasonicSensorBackward);
    mUltrasonicSensorToLeft = new XUltrasonicSensor(this, ESensorDirection.TO_LEFT);
    mUltrasonicSensorToLeft.setTransform(-2.0f, 4.0f, -0.5f*(float)Math.PI);
    addChild(mUltrasonicSensorToLeft);
    mUltrasonicSensorToRight = new XUltrasonicSensor(this, ESensorDirection.TO_RIGHT);
    mUltrasonicSensorToRight.setTransform(-2.0f, -4.0f, 0.5f*(float)Math.PI);
    addChild(mUltrasonicSensorToRight);
    mSoundSensor = new XSoundSensor(this);
    addChild(mSoundSensor);
    mEnterButton = new XButton(this, EButtonType.ENTER);
    addChild(mEnterButton);
    mEscapeButton = new XButton(this, EButtonType.ESCAPE);
    addChild(mEscapeButton);
    mLeftButton = new XButton(this, EButtonType.LEFT);
    addChild(mLeftButton);
    mRightButton = new XButton(this, EButtonType.RIGHT);
    addChild(mRightButton);
    mDisplay = new XDisplay(this);
    addChild(mDisplay);
    mSpeaker = new XSpeaker(this);
    addChild(mSpeaker);
    buildGraphics();
  }
  
  // resets the dynamic state from the current preferences
  private void initVolatileMembers() {
    // A start pose from the preferences that collides or lies outside the scene bounds is replaced
    // by the default DynamicData pose (600, 400, 0). That fallback pose is not tested itself.
    XPreferences.Read rs = XPreferences.getReadInstance();
    DynamicData dd = new DynamicData();
    dd.mRobotX   = rs.getRobotStartX();
    dd.mRobotY   = rs.getRobotStartY();
    dd.mRobotPhi = rs.getRobotStartPhi();
    mDD = hasCollision(dd, null) ? new DynamicData() : dd;
    setTransform((float)mDD.mRobotX, (float)mDD.mRobotY, (float)mDD.mRobotPhi);
    // Graphics start from the same snapshot, so the first redraw matches the initial transform.
    mDDGraphics = mDD;
    // Every reset leaves the robot paused, so position edits are accepted until startSession.
    mPausing = true;
    mTime = 0.0;
    mDT   = 0.0;
    mTLastUpdateSensors = -1.0;
    getDDSensors();  // triggers to update mDDSensors
  }

  // the speaker
  public XSpeaker getSpeaker() { return mSpeaker; }

  // the display
  public XDisplay getDisplay() { return mDisplay; }

  // a button
  public XButton getButton(EButtonType type) {
    switch (type) {
    case ENTER:
      return mEnterButton;
    case ESCAPE:
      return mEscapeButton;
    case LEFT:
      return mLeftButton;
    }
    // Any type other than ENTER, ESCAPE or LEFT yields the right button.
    return mRightButton;
  }
  
  // a sensor
  public BSensor getSensor(ESensorType type, ESensorDirection dir) {
    switch (type) {
    case TOUCH_SENSOR:
      return getTouchSensor(dir);
    case SOUND_SENSOR:
      return getSoundSensor(dir);
    case LIGHT_SENSOR:
      return getLightSensor(dir);
    case ULTRASONIC_SENSOR:
      return getUltrasonicSensor(dir);
    }
    // Sensor types without a case fall back to the shared invalid-sensor object instead of null.
    return XInvalidSensor.getInvalidSensor();
  }
  
  // the sound sensor
  public XSoundSensor getSoundSensor() { return mSoundSensor; }
  /**
   * There is a single sound sensor, so the direction argument has no effect.
   */
  public XSoundSensor getSoundSensor(ESensorDirection dir) { return mSoundSensor; }

  // touch sensor
  public XTouchSensor getTouchSensor(ESensorDirection dir) {
    switch (dir) {
    case FRONT:
      return mTouchSensorFront;
    }
    // Every direction except FRONT selects the back touch sensor.
    return mTouchSensorBack;
  }

  // ultrasonic sensor
  public XUltrasonicSensor getUltrasonicSensor(ESensorDirection dir) {
    switch (dir) {
    case BACKWARD:
      return mUltrasonicSensorBackward;
    case TO_LEFT:
      return mUltrasonicSensorToLeft;
    case TO_RIGHT:
      return mUltrasonicSensorToRight;
    }
    // Directions other than BACKWARD, TO_LEFT or TO_RIGHT select the forward-facing ultrasonic
    // sensor.
    return mUltrasonicSensorForward;
  }

  // light sensor
  public XLightSensor getLightSensor(ESensorDirection dir) {
    switch (dir) {
    case FORWARD:
      return mLightSensorForward;
    }
    // Only FORWARD selects the forward light sensor; every other direction gives the downward one.
    return mLightSensorDownward;
  }

  /**
   * Adds three filled, unoutlined shapes: a thin black strip across the axle, a gray body, and a
   * light inner panel.
   */
  private void buildGraphics() {
    XGraphicsShape gs;
    gs = new XGraphicsShape(new Rectangle2D.Float(-0.3f, -5.5f, 0.6f, 11.0f));
    gs.setPaint(Color.black);
    gs.setDraw(false);
    gs.setFill(true);
    mGraphicsRep.add(gs);
    // Same rectangle as RECT_BODY, so the drawn body matches the collision hull.
    gs = new XGraphicsShape(new Rectangle2D.Float(-13.0f, -4.2f, 20.0f, 8.4f));
    gs.setPaint(Color.gray);
    gs.setDraw(false);
    gs.setFill(true);
    mGraphicsRep.add(gs);
    gs = new XGraphicsShape(new Rectangle2D.Float(-8.0f, -3.8f, 12.0f, 7.6f));
    gs.setPaint(new Color(244, 244, 240));
    gs.setDraw(false);
    gs.setFill(true);
    mGraphicsRep.add(gs);
  }

  public double getDynamicUpdateTime() {
    return mTime;
  }
  public double getDynamicUpdateTimePeriod() {
    return mDT;
  }

  /**
   * Stores the referenced snapshot without copying it. The motor set prepares from that same
   * snapshot's rotation data, so motors and body are drawn for one moment.
   */
  public void prepareGraphicsUpdate(XDynamicData dd) {
    mDDGraphics = dd.mRef;
    mMotorSet.prepareGraphicsUpdate(mDDGraphics.mMotorData);
  }

  //----------------------------------------------------------------------------------
  // updateGraphics
  @Override
  public void updateGraphics() {
    DynamicData dd = mDDGraphics;
    setTransform((float)dd.mRobotX, (float)dd.mRobotY, (float)dd.mRobotPhi);
  }

  public XMotor.MotorSet getMotorSet() {
    return mMotorSet;
  }

  @Override
  public void setMotors(EMotorPort left, EMotorPort right) {
    // Wheels and stored ports are changed together under one lock, so readers synchronizing on
    // this instance never see a half-applied pairing.
    synchronized (this) {
      mLeftMotorPort = left;
      mRightMotorPort = right;
      mLeftWheel.setPort(left);
      mRightWheel.setPort(right);
    }
  }

  @Override
  public float getDefaultWheelDiameter() {
    return WHEEL_DIAMETER_DEFAULT;
  }

  @Override
  public float getDefaultTrackWidth() {
    return TRACK_WIDTH_DEFAULT;
  }

  @Override
  public void setWheelDiameter(float diam) {
    // Stored as a radius because updateDynamics multiplies rotation-angle differences by it to get
    // travel distance.
    mWheelRadius = 0.5 * (double)diam;
  }

  @Override
  public void setTrackWidth(float wheelTread) {
    mTrackWidth = (double)wheelTread;
  }

  @Override
  public void manageVisitor(BModelVisitor visitor) {
    visitor.visitRobot(this);
  }

  /**
   * Returns false while running, or when the new pose collides or leaves the scene bounds. In
   * those cases mDD is left unchanged.
   */
  public boolean setPositionAndOrientation(float x, float y, float phi) {
    synchronized (mRunMonitor) {
      if (!mPausing) {
        return false;
      }
      // Edits a copy and publishes it only after the checks, so other readers of mDD never see a
      // rejected pose.
      DynamicData dd = new DynamicData(mDD);
      dd.mRobotX = x;
      dd.mRobotY = y;
      dd.mRobotPhi = restrictedAngle(phi);
      if (hasCollision(dd, null)) {
        return false;
      }
      // Refreshing the motor data makes the next dynamics step measure rotation from now, so wheel
      // turns made before the placement do not move the robot afterwards.
      dd.mMotorData = mMotorSet.getCurrentData();
      mDD = dd;
      return true;
    }
  }

  /**
   * Same contract as setPositionAndOrientation, keeping the current heading.
   */
  public boolean setPosition(float x, float y) {
    synchronized (mRunMonitor) {
      if (!mPausing) {
        return false;
      }
      DynamicData dd = new DynamicData(mDD);
      dd.mRobotX = x;
      dd.mRobotY = y;
      if (hasCollision(dd, null)) {
        return false;
      }
      dd.mMotorData = mMotorSet.getCurrentData();
      mDD = dd;
      return true;
    }
  }

  /**
   * Same contract as setPositionAndOrientation, keeping the current position. The angle is wrapped
   * by restrictedAngle first.
   */
  public boolean setOrientation(float phi) {
    synchronized (mRunMonitor) {
      if (!mPausing) {
        return false;
      }
      DynamicData dd = new DynamicData(mDD);
      dd.mRobotPhi = restrictedAngle(phi);
      if (hasCollision(dd, null)) {
        return false;
      }
      dd.mMotorData = mMotorSet.getCurrentData();
      mDD = dd;
      return true;
    }
  }

  //----------------------------------------------------------------------------------
  // getDynamicData
  public XDynamicData getDynamicData() {
    // Wraps the current snapshot by reference. The returned view reads later changes to that same
    // instance, but not later replacements of mDD.
    return new XDynamicData(mDD);
  }

  /**
   * Returns a view of the last sensor snapshot. It switches to mDD only when mDD is a different
   * object and more than 0.005 s have passed since the last switch, which limits how often the
   * wall path is rebuilt.
   */
  public XDynamicData getDDSensors() {
    synchronized (mDDSensorsMonitor) {
      // update sensor dynamic data only when robot has moved
      if ((mDD != mDDSensors) && (mTime - mTLastUpdateSensors > 0.005)) {
        mDDSensors = mDD;
        // hasCollision leaves this null when the quick bounding test already rules out contact, so
        // the robot-frame wall path is built here on demand.
        if (null == mDDSensors.mTransformedWallPath) {
          // The path is translated by the negative position and then rotated by the negative
          // heading, putting walls in robot coordinates for the sensors.
          AffineTransform tr = AffineTransform.getRotateInstance(-mDDSensors.mRobotPhi);
          tr.translate(-mDDSensors.mRobotX, -mDDSensors.mRobotY);
          mDDSensors.mTransformedWallPath = new Path2D.Float(mWallPath, tr);
        }
        mTLastUpdateSensors = mTime;
      }
      return new XDynamicData(mDDSensors);
    }
  }

  //----------------------------------------------------------------------------------
  // updateDynamics
  @Override
  public void updateDynamics() {
    double leftDist;
    double rightDist;
    double centerDist;
    double dPhi;
    double meanPhi;
    
    // Called before the pause check, so the session hears from the simulation even while the robot
    // is paused.
    mSession.notifySimulationIsAlive();

    synchronized (mRunMonitor) {
      if (mPausing) {
        return;
      }
      // Converts the robot clock from nanoseconds to seconds. A non-increasing reading skips the
      // step, so mDT is always positive.
      double time = 1.0e-9 * (double)mSession.nanoTimeRobot();
      if (time <= mTime) {
        return;
      }
      mDT   = time - mTime;
      mTime = time;
      
      // Motors advance first, so getCurrentData below returns rotation angles for the new time.
      // Those angles are then compared with the ones stored in mDD.
      getMotorSet().updateDynamics();
      DynamicData dd = new DynamicData(mDD);
      dd.mMotorData = mMotorSet.getCurrentData();

      // locomotion update, effect of both wheels shifts robot's center
      leftDist = (dd.mMotorData.getRotAngle(mLeftMotorPort) - mDD.mMotorData.getRotAngle(mLeftMotorPort)) * mWheelRadius;
      // Example: with radius 2.8 and track width 11.2, a left rotation difference of 1.0 and a
      // right difference of 0 give leftDist 2.8, rightDist 0, centerDist 1.4 and dPhi 0.25.
      rightDist = (dd.mMotorData.getRotAngle(mRightMotorPort) - mDD.mMotorData.getRotAngle(mRightMotorPort)) * mWheelRadius;
      centerDist = 0.5 * (leftDist + rightDist);
      dPhi = (leftDist - rightDist) / mTrackWidth;
      dd.mRobotPhi = restrictedAngle(mDD.mRobotPhi + dPhi);
      // The position advances along the mean heading of the step (old phi + dPhi/2). This midpoint
      // approximation handles arcs better than using the old or new heading alone.
      meanPhi = restrictedAngle(mDD.mRobotPhi + 0.5 * dPhi);
      dd.mRobotX = mDD.mRobotX + centerDist * Math.cos(meanPhi);
      dd.mRobotY = mDD.mRobotY + centerDist * Math.sin(meanPhi);

      TouchSensorValues values = new TouchSensorValues();
      // Only this first test collects touch flags, and only it skips the scene-bounds check
      // because values is non-null. The fallbacks below use the plain test.
      if (!hasCollision(dd, values)) {
        mTouchSensorFront.setValue(0);
        mTouchSensorBack.setValue(0);
      } else {
        // movement of both wheels collides, try moving the left wheel only
        centerDist = 0.5 * leftDist;
        // Left wheel only, with the right wheel treated as a pivot: half its distance moves the
        // centre, and the full distance over the track width turns the robot.
        dPhi = leftDist / mTrackWidth;
        dd.mRobotPhi = restrictedAngle(mDD.mRobotPhi + dPhi);
        meanPhi = restrictedAngle(mDD.mRobotPhi + 0.5 * dPhi);
        dd.mRobotX = mDD.mRobotX + centerDist * Math.cos(meanPhi);
        dd.mRobotY = mDD.mRobotY + centerDist * Math.sin(meanPhi);

        if (!hasCollision(dd, null)) {
          mTouchSensorFront.setValue(0);
          mTouchSensorBack.setValue(0);
        } else {
          // left wheel alone collides, try moving the right wheel only
          centerDist = 0.5 * rightDist;
          // Right wheel only, mirrored: its motion turns the robot the other way, hence the
          // negative sign.
          dPhi = -rightDist / mTrackWidth;
          dd.mRobotPhi = restrictedAngle(mDD.mRobotPhi + dPhi);
          meanPhi = restrictedAngle(mDD.mRobotPhi + 0.5 * dPhi);
          dd.mRobotX = mDD.mRobotX + centerDist * Math.cos(meanPhi);
          dd.mRobotY = mDD.mRobotY + centerDist * Math.sin(meanPhi);
          if (!hasCollision(dd, null)) {
            mTouchSensorFront.setValue(0);
            mTouchSensorBack.setValue(0);
          } else {
            // no movement possible, keep old pose and report touches
            dd.mRobotPhi = mDD.mRobotPhi;
            dd.mRobotX   = mDD.mRobotX;
            dd.mRobotY   = mDD.mRobotY;
            dd.mTransformedWallPath = mDD.mTransformedWallPath;
            // Touches are reported only when every attempt fails, using the flags from the
            // two-wheel attempt.
            mTouchSensorFront.setValue(values.mValueFront);
            mTouchSensorBack.setValue(values.mValueBack);
          }
        }
      }
      // dd keeps the new motor angles even when the pose was reset, so rotation made while blocked
      // is consumed and not replayed in a later step.
      mDD = dd;
    }
  }

  /**
   * With null it returns the square around the origin. Otherwise it returns the square around the
   * given position, used as a cheap pre-test before exact shape checks.
   */
  Rectangle2D.Float getEnclosingRect(DynamicData dd) {
    if (null == dd) {
      return new Rectangle2D.Float(-EXTENSION_RADIUS, -EXTENSION_RADIUS, EXTENSION_DIAMETER, EXTENSION_DIAMETER);
    }
    return new Rectangle2D.Float((float)dd.mRobotX - EXTENSION_RADIUS, (float)dd.mRobotY - EXTENSION_RADIUS, EXTENSION_DIAMETER, EXTENSION_DIAMETER);
  }

  //----------------------------------------------------------------------------------
  // hasCollision
  /** Test for collisions between scene geometry and robot's
   *  geometrical hull in a translated/rotated position determined by
   *  an instance of {@link DynamicData}, which stores the robot's
   *  position and orientation.
   *  
   * @param dd          an instance of the DynamicData holding the
   *                    robot's position and orientation
   *                    
   * @param values      return value of the current state of
   *                    front/rear touch sensor; null, if we don't
   *                    want to care about touches
   *                    
   * @return            true/false, whether there is a detectable
   *                    collision or not
   */
  private boolean hasCollision(XRobot.DynamicData dd, TouchSensorValues values) {
    dd.mTransformedWallPath = null;  // would be computed later if we know it's needed
    // The scene-bounds check applies only when touch flags are not requested.
    if (null == values && !XScene.BOUNDS.contains(dd.mRobotX, dd.mRobotY)) {
      return true;
    }

    // fast & easy test
    Rectangle2D.Float rect = getEnclosingRect(dd);
    // If the walls miss the enclosing square they cannot touch any hull rectangle, so the exact
    // test and the transformed path are skipped.
    if (!mWallPath.intersects(rect)) {
      return false;
    }

    // This matrix maps scene points into the robot frame: translation by minus the position first,
    // then rotation by minus phi.
    AffineTransform tr = AffineTransform.getRotateInstance(-dd.mRobotPhi);
    tr.translate(-dd.mRobotX, -dd.mRobotY);
    dd.mTransformedWallPath = new Path2D.Float(mWallPath, tr);
    if (null == values) {
      return (dd.mTransformedWallPath.intersects(RECT_BODY) || dd.mTransformedWallPath.intersects(RECT_WHEEL_LEFT) || dd.mTransformedWallPath.intersects(RECT_WHEEL_RIGHT));
    }
    // test with sensor values
    if (dd.mTransformedWallPath.intersects(RECT_BODY)) {
      // The touch rectangles lie at the ends of the body's x range, so a touch can be flagged only
      // when the body itself is hit.
      if (dd.mTransformedWallPath.intersects(RECT_TOUCH_SENSOR_FRONT)) {
        values.mValueFront = 1;
      }
      if (dd.mTransformedWallPath.intersects(RECT_TOUCH_SENSOR_BACK)) {
        values.mValueBack = 1;
      }
      return true;
    }
    // A wheel-only hit counts as a collision but sets no touch flag.
    return (dd.mTransformedWallPath.intersects(RECT_WHEEL_LEFT) || dd.mTransformedWallPath.intersects(RECT_WHEEL_RIGHT));
  }

  /**
   * Wraps by a single turn only, so inputs in [-2π, 4π) map into [0, 2π). For example, -0.1
   * becomes about 6.183.
   */
  private double restrictedAngle(double phi) {
    if (phi < 0.0) return phi + 2.0*Math.PI;
    if (phi >= 2.0*Math.PI) return phi - 2.0*Math.PI;
    return phi;
  }

  @Override
  public void initSession() {
    // Restores the start pose and pauses the robot, as in construction.
    initVolatileMembers();
  }

  @Override
  public void startSession() {
    // Start and resume both clear the pause flag, and pause and stop both set it. Under the
    // monitor, a dynamics step never sees the flag change mid-step.
    synchronized (mRunMonitor) {
      mPausing = false;
    }
  }

  @Override
  public void pauseSession() {
    synchronized (mRunMonitor) {
      mPausing = true;
    }
  }

  @Override
  public void resumeSession() {
    synchronized (mRunMonitor) {
      mPausing = false;
    }
  }

  @Override
  public void stopSession() {
    synchronized (mRunMonitor) {
      mPausing = true;
    }
  }

  //----------------------------------------------------------------------------------
  // TouchSensorValues
  /** Small utility class for testing state of touch sensor values. An
   *  instance of this class with a value 1 for the corresponding
   *  touch sensor is returned, if the robot hits with the front/rear
   *  side against a wall of the simulation scene.
   *  Otherwise the corresponding value will be 0.
   */
  public static class TouchSensorValues {
    /**
     * 1 means the matching touch rectangle intersects a wall. Both values stay 0 unless
     * hasCollision sets them.
     */
    public int mValueFront = 0;
    public int mValueBack = 0;
  }
  
  //----------------------------------------------------------------------------------
  // DynamicData
  /** DynamicData holds all state information of the robot. Instances
   *  are stored in {@link #mDD}. At any time there is at least one
   *  instance portraying the actual state of the robot, which is used
   *  when updating the dynamic model. At the same time there might be
   *  others, which correspond to the state referred to so far by
   *  the graphical representation or by sensors.
   */
  private static class DynamicData {
    private static AtomicInteger sCount = new AtomicInteger(0);
    /**
     * Each snapshot gets the next number from a shared atomic counter, so snapshots can be told
     * apart across threads.
     */
    public int mCount = sCount.getAndIncrement();
    public double mRobotX;
    public double mRobotY;
    public double mRobotPhi;
    public XMotor.RotationData mMotorData;
    public volatile Path2D.Float mTransformedWallPath;
    public DynamicData() {
      // Default pose, also used by initVolatileMembers when the preferred start pose collides.
      mRobotX   = 600.0;
      mRobotY   = 400.0;
      mRobotPhi = 0.0;
      mMotorData = new XMotor.RotationData();
      mTransformedWallPath = null;
    }
    /**
     * Copies the pose and reuses the cached wall path. Any pose change must go through
     * hasCollision or clear that path, or it will describe the wrong position.
     */
    public DynamicData(DynamicData d) {
      mRobotX = d.mRobotX;
      mRobotY = d.mRobotY;
      mRobotPhi = d.mRobotPhi;
      mMotorData = d.mMotorData;  // don't clone data!
      mTransformedWallPath = d.mTransformedWallPath;
    }
  }

  //----------------------------------------------------------------------------------
  // XDynamicData
  /** public outline of the DynamicData object.
   */
  static class XDynamicData {
    /**
     * Holds the snapshot by reference without copying. The accessors narrow doubles to float for
     * callers.
     */
    private final DynamicData mRef;
    private XDynamicData(DynamicData ref) {
      mRef = ref;
    }
    float getRobotX()   { return (float)mRef.mRobotX; }
    float getRobotY()   { return (float)mRef.mRobotY; }
    float getRobotPhi() { return (float)mRef.mRobotPhi; }
    Path2D.Float getTransformedWallPath() { return mRef.mTransformedWallPath; }
  }
  
}
