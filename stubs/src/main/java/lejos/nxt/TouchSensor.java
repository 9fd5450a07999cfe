/* Stand-in for leJOS NXJ (host: the NXT brick, which no registry serves); holds only what jallelin calls and does the device's plain part on this machine. */
package lejos.nxt;

/** Nothing touches it here: never pressed. */
public class TouchSensor {

  public TouchSensor(SensorPort port) {}

  public boolean isPressed() {
    return false;
  }
}
