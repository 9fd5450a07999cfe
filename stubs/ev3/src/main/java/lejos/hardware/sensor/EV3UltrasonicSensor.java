/* Stand-in for the leJOS EV3 devices (host: the EV3 brick; the served API jar needs the brick to run); holds only what jallelin calls and does the device's plain part on this machine. */
package lejos.hardware.sensor;

import lejos.hardware.port.Port;
import lejos.robotics.SampleProvider;

public class EV3UltrasonicSensor extends BaseSensor {

  public EV3UltrasonicSensor(Port port) {}

  public void enable() {}

  /** Nothing in range here: the distance reads as infinite, as the brick's sensor reports it. */
  public SampleProvider getDistanceMode() {
    return new BaseSensor() {
      @Override
      public void fetchSample(float[] sample, int offset) {
        sample[offset] = Float.POSITIVE_INFINITY;
      }
    };
  }
}
