/*
 * Base for simulated robot sensors. Static tables set which mounting directions each sensor type
 * accepts and which type and direction are the defaults, and the directional constructor checks a
 * requested direction against them. Instances keep a reference count and a volatile leading
 * reference record used by XSensorRef. getDistance measures from a point in the robot frame to the
 * nearest wall vertex inside a mask area.
 */
package org.jallelin.robot.sim;

import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.PathIterator;

import org.jallelin.robot.defs.ESensorPort;
import org.jallelin.robot.defs.ESensorType;

abstract class BSensor extends BModelElement {

  /**
   * getSensorDirections hands out these shared arrays themselves, so callers must not modify them.
   */
  final private static ESensorDirection[] sDirectionsInvalidSensor = {
      ESensorDirection.NONE };
  final private static ESensorDirection[] sDirectionsTouchSensor = {
      ESensorDirection.FRONT,
      ESensorDirection.BACK };
  final private static ESensorDirection[] sDirectionsSoundSensor = {
      ESensorDirection.NONE };
  final private static ESensorDirection[] sDirectionsLightSensor = {
      ESensorDirection.DOWNWARD,
      ESensorDirection.FORWARD };
  final private static ESensorDirection[] sDirectionsUltrasonicSensor = {
      ESensorDirection.FORWARD,
      ESensorDirection.BACKWARD,
      ESensorDirection.TO_LEFT,
      ESensorDirection.TO_RIGHT };

  /**
   * Ports S1 to S3 map to touch, sound and light; any other port falls back to ultrasonic.
   */
  static ESensorType getDefaultSensorType(final ESensorPort port) {
    switch (port) {
      case S1:
        return ESensorType.TOUCH_SENSOR;
      case S2:
        return ESensorType.SOUND_SENSOR;
      case S3:
        return ESensorType.LIGHT_SENSOR;
      default:
        return ESensorType.ULTRASONIC_SENSOR;
    }
  }

  /**
   * Any type not listed gets the single-entry NONE array.
   */
  static ESensorDirection[] getSensorDirections(final ESensorType type) {
    switch (type) {
      case TOUCH_SENSOR:
        return sDirectionsTouchSensor;
      case SOUND_SENSOR:
        return sDirectionsSoundSensor;
      case LIGHT_SENSOR:
        return sDirectionsLightSensor;
      case ULTRASONIC_SENSOR:
        return sDirectionsUltrasonicSensor;
      default:
        return sDirectionsInvalidSensor;
    }
  }

  /**
   * Each default is a member of the same type's table, including NONE for unlisted types, so a
   * default direction always passes sensorTypeSupportsDirection.
   */
  static ESensorDirection getDefaultSensorDirection(final ESensorType type) {
    switch (type) {
      case TOUCH_SENSOR:
        return ESensorDirection.BACK;
      case SOUND_SENSOR:
        return ESensorDirection.NONE;
      case LIGHT_SENSOR:
        return ESensorDirection.DOWNWARD;
      case ULTRASONIC_SENSOR:
        return ESensorDirection.FORWARD;
      default:
        return ESensorDirection.NONE;
    }
  }

  /**
   * Linear search through the type's table; LIGHT_SENSOR with FORWARD gives true, LIGHT_SENSOR
   * with BACKWARD gives false.
   */
  static boolean sensorTypeSupportsDirection(
    final ESensorType type,
    final ESensorDirection direction) {
    final ESensorDirection[] directions = getSensorDirections(type);
    for (final ESensorDirection eDirection : directions) {
      if (eDirection.equals(direction)) return true;
    }
    return false;
  }

  public abstract ESensorType getType();
  public abstract float getValue(final XSensorRef sensorRef);

  protected XRobot mRobot;
  /**
   * isReferenced is true only while the count is above zero; two addRef calls and one releaseRef
   * leave 1, so the sensor is still referenced.
   */
  private int mRefCount = 0;
  /**
   * Volatile, so a record stored by one thread is seen by readers in other threads without a lock.
   */
  protected volatile XSensorRef.RefData mLeadingRefData = null;
  protected ESensorDirection mDirection = ESensorDirection.NONE;

  protected final void addRef() {
    ++mRefCount;
  }

  protected final void releaseRef() {
    --mRefCount;
  }

  final boolean isReferenced() {
    return 0 < mRefCount;
  }

  final XSensorRef.RefData getLeadingRefData() {
    return mLeadingRefData;
  }

  final void setLeadingRefData(final XSensorRef.RefData leadingRefData) {
    mLeadingRefData = leadingRefData;
  }

  /**
   * A null robot passes a null session up; the direction stays NONE and is not checked.
   */
  protected BSensor(final XRobot robot) {
    super(null == robot ? null : robot.getSession());
    mRobot = robot;
  }

  /**
   * getType is a subclass method called here during construction, before subclass fields are
   * initialised, so its result must not depend on them.
   */
  protected BSensor(final XRobot robot, final ESensorDirection direction) {
    super(null == robot ? null : robot.getSession());
    mRobot = robot;
    if (false == sensorTypeSupportsDirection(getType(), direction)) {
      throw new IllegalArgumentException(
        "Unsupported sensor direction " + direction.toString() + " for sensor type " +
          getType().toString());
    }
    mDirection = direction;
  }

  public final ESensorDirection getDirection() {
    return mDirection;
  }

  public boolean hasLight() {
    return false;
  }

  public int getUpdatePeriodProlongationFactor() {
    return 1;
  }

  /**
   * Intersects the robot's transformed wall path with mask, returning -1 when no wall lies inside
   * it. It then scans the move-to and line-to points of the result, ignoring curve and close
   * segments, for the one nearest (xr, yr), comparing squared distances and taking the square root
   * only at the end. Points (3, 4) and (6, 8) seen from (0, 0) give 25 and 100, so 5 is returned.
   * A p of exactly two entries receives that nearest point.
   */
  protected float getDistance(final Area mask, final float xr, final float yr, final float[] p) {
    final boolean withPoint = (null != p && 2 == p.length);

    XRobot.XDynamicData sensors = mRobot.getDDSensors();
    Area a = new Area(sensors.getTransformedWallPath());
    a.intersect(mask);
    if (a.isEmpty()) return -1.0f;

    float distSquareMin = Float.MAX_VALUE;
    final float[] coords = new float[6];
    for (PathIterator pathIter = a.getPathIterator(null); false == pathIter.isDone(); pathIter.next()) {
      final int segType = pathIter.currentSegment(coords);
      if (PathIterator.SEG_MOVETO == segType || PathIterator.SEG_LINETO == segType) {
        final float deltaX = coords[0] - xr;
        final float deltaY = coords[1] - yr;
        final float distSquare = deltaX * deltaX + deltaY * deltaY;
        if (distSquareMin > distSquare) {
          distSquareMin = distSquare;
          if (withPoint) {
            p[0] = coords[0];
            p[1] = coords[1];
          }
        }
      }
    }

    // The nearest point is rotated by the robot heading and then shifted by the robot position,
    // turning it into world coordinates in place.
    if (withPoint) {
      final AffineTransform worldFromRobot = AffineTransform.getTranslateInstance(
        sensors.getRobotX(),
        sensors.getRobotY());
      worldFromRobot.rotate(sensors.getRobotPhi());
      worldFromRobot.transform(p, 0, p, 0, 1);
    }

    return (float)Math.sqrt((double)distSquareMin);
  }
}
