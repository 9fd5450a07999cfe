/* Stand-in for leJOS NXJ (host: the NXT brick, which no registry serves); holds only what jallelin calls and does the device's plain part on this machine. */
package lejos.nxt;

/** No light reaches it here: reads 0. */
public class LightSensor {

  private boolean mFloodlight;

  public LightSensor(SensorPort port, boolean floodlight) {
    mFloodlight = floodlight;
  }

  public int readValue() {
    return 0;
  }

  public void setFloodlight(boolean floodlight) {
    mFloodlight = floodlight;
  }
}
