/* Stand-in for leJOS NXJ (host: the NXT brick, which no registry serves); holds only what jallelin calls and does the device's plain part on this machine. */
package lejos.nxt;

/** Nothing in range here: reads 0. */
public class UltrasonicSensor {

  public UltrasonicSensor(SensorPort port) {}

  public int continuous() {
    return 0;
  }

  public int getDistance() {
    return 0;
  }
}
