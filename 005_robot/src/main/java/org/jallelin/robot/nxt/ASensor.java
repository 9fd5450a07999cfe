/*
 * Base sensor adapter plus factory: getSensorAdapter maps a sensor type to its concrete adapter
 * for a port, falling back to one shared invalid adapter. The base reports port -1, type
 * INVALID_SENSOR, value -1 and no light, with the light calls doing nothing; subclasses can
 * override the non-final methods.
 */
package org.jallelin.robot.nxt;

import org.jallelin.robot.defs.EButtonType;
import org.jallelin.robot.defs.ESensorPort;
import org.jallelin.robot.defs.ESensorType;
import org.jallelin.robot.defs.ISensorAdapter;

public class ASensor implements ISensorAdapter {

  static ISensorAdapter getSensorAdapter(ESensorPort port, ESensorType type) {
    switch (type) {
    case TOUCH_SENSOR:
      return new ATouchSensor(port);

    case SOUND_SENSOR:
      return new ASoundSensor(port);

    case LIGHT_SENSOR:
      return new ALightSensor(port);

    case ULTRASONIC_SENSOR:
      return new AUltrasonicSensor(port);

    // Any other type, INVALID_SENSOR included, gets the shared instance rather than a new object.
    default:
      return sInvalidAdapter;
    }
  }

  static ISensorAdapter getButtonAdapter(EButtonType bt) {
    return new AButton(bt);
  }

  static ISensorAdapter getInvalidAdapter() {
    return sInvalidAdapter;
  }

  protected ASensor() {
  }

  @Override
  public final int getPortID() {
    return mPortID;
  }

  @Override
  public final ESensorType getType() {
    return mType;
  }

  @Override
  public final int getUpdatePeriodProlongationFactor() {
    return mUpdatePeriodProlongationFactor;
  }

  @Override
  public float getValue() {
    return -1;
  }

  @Override
  public boolean hasLight() {
    return false;
  }

  @Override
  public void lightOn() {
  }

  @Override
  public void lightOff() {
  }

  protected int mPortID;

  protected ESensorType mType;

  protected int mUpdatePeriodProlongationFactor;

  private static final ASensor sInvalidAdapter = new ASensor();
  {
    // This initializer runs for every ASensor and subclass before its constructor body, so these
    // are defaults a subclass constructor can overwrite.
    mPortID = -1;
    mType = ESensorType.INVALID_SENSOR;
    mUpdatePeriodProlongationFactor = 1;
  }

}
