/* Stand-in for the leJOS EV3 devices (host: the EV3 brick; the served API jar needs the brick to run); holds only what jallelin calls and does the device's plain part on this machine. */
package lejos.robotics;

import lejos.hardware.sensor.BaseSensor;

/** Pressed while the sensor's value is not 0. */
public class TouchAdapter {

  private final BaseSensor mSource;

  public TouchAdapter(BaseSensor source) {
    mSource = source;
  }

  public boolean isPressed() {
    float[] sample = new float[mSource.sampleSize()];
    mSource.fetchSample(sample, 0);
    return sample[0] != 0f;
  }
}
