/* Stand-in for the leJOS EV3 devices (host: the EV3 brick; the served API jar needs the brick to run); holds only what jallelin calls and does the device's plain part on this machine. */
package lejos.hardware.sensor;

import lejos.robotics.SampleProvider;

/** Nothing touches it, no light and no sound reach it here: one value, 0. */
public class BaseSensor implements SampleProvider {

  @Override
  public int sampleSize() {
    return 1;
  }

  @Override
  public void fetchSample(float[] sample, int offset) {
    sample[offset] = 0f;
  }
}
