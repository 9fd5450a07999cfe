/* Stand-in for leJOS NXJ (host: the NXT brick, which no registry serves); holds only what jallelin calls and does the device's plain part on this machine. */
package lejos.nxt;

/** Counts tacho degrees from the power it was given over time: full power turns Battery.getVoltage() * 100 degrees a second. */
public class MotorPort {

  public static final MotorPort A = new MotorPort();
  public static final MotorPort B = new MotorPort();
  public static final MotorPort C = new MotorPort();

  private int mPWMMode;
  private double mTacho;
  private double mDegreesPerSecond;
  private long mLastNanos = System.nanoTime();

  public synchronized void setPWMMode(int mode) {
    mPWMMode = mode;
  }

  /** Modes: 1 forward, 2 backward, 3 stop, 4 float. */
  public synchronized void controlMotor(int power, int mode) {
    advance();
    int direction = mode == 1 ? 1 : mode == 2 ? -1 : 0;
    mDegreesPerSecond = direction * Math.max(-100, Math.min(100, power)) * Battery.getVoltage();
  }

  public synchronized int getTachoCount() {
    advance();
    return (int) Math.round(mTacho);
  }

  private void advance() {
    long now = System.nanoTime();
    mTacho += mDegreesPerSecond * (now - mLastNanos) / 1e9;
    mLastNanos = now;
  }
}
