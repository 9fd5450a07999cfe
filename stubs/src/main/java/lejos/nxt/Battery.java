/* Stand-in for leJOS NXJ (host: the NXT brick, which no registry serves); holds only what jallelin calls and does the device's plain part on this machine. */
package lejos.nxt;

public class Battery {

  /** Six fresh AA cells. */
  public static float getVoltage() {
    return 9.0f;
  }
}
