/* Stand-in for the leJOS EV3 devices (host: the EV3 brick; the served API jar needs the brick to run); holds only what jallelin calls and does the device's plain part on this machine. */
package lejos.robotics;

/** The light value is the source's first value. */
public class LightDetectorAdaptor {

  private final SampleProvider mSource;

  public LightDetectorAdaptor(SampleProvider source) {
    mSource = source;
  }

  /** Own light on (reflected) or off (ambient): no light reaches the sensor here either way. */
  public void setReflected(boolean reflected) {}

  public float getLightValue() {
    float[] sample = new float[mSource.sampleSize()];
    mSource.fetchSample(sample, 0);
    return sample[0];
  }
}
