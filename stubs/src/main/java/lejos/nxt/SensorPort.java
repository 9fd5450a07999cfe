/* Stand-in for leJOS NXJ (host: the NXT brick, which no registry serves); holds only what jallelin calls and does the device's plain part on this machine. */
package lejos.nxt;

public class SensorPort {

  private static final SensorPort[] PORTS = {new SensorPort(), new SensorPort(), new SensorPort(), new SensorPort()};

  public static SensorPort getInstance(int id) {
    return PORTS[id];
  }
}
