/* Stand-in for the leJOS EV3 devices (host: the EV3 brick; the served API jar needs the brick to run); holds only what jallelin calls and does the device's plain part on this machine. */
package lejos.robotics;

/** The range is the source's first value. */
public class RangeFinderAdapter {

  private final SampleProvider mSource;

  public RangeFinderAdapter(SampleProvider source) {
    mSource = source;
  }

  public float getRange() {
    float[] sample = new float[mSource.sampleSize()];
    mSource.fetchSample(sample, 0);
    return sample[0];
  }
}
