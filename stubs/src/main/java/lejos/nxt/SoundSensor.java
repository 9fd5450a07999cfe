/* Stand-in for leJOS NXJ (host: the NXT brick, which no registry serves); holds only what jallelin calls and does the device's plain part on this machine. */
package lejos.nxt;

/** Silence here: reads 0. */
public class SoundSensor {

  public SoundSensor(SensorPort port, boolean dba) {}

  public int readValue() {
    return 0;
  }
}
