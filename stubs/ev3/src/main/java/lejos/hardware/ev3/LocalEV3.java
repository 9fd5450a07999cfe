/* Stand-in for the leJOS EV3 devices (host: the EV3 brick; the served API jar needs the brick to run); holds only what jallelin calls and does the device's plain part on this machine. */
package lejos.hardware.ev3;

import java.util.HashMap;
import java.util.Map;

import lejos.hardware.Power;
import lejos.hardware.lcd.TextLCD;
import lejos.hardware.port.IOPort;
import lejos.hardware.port.Port;
import lejos.hardware.port.TachoMotorPort;

/** The brick this program runs on: its ports, a full battery and its text display. */
public class LocalEV3 implements EV3 {

  private static final LocalEV3 sEV3 = new LocalEV3();

  private final Map<String, Port> mPorts = new HashMap<>();
  private final TextLCD mLCD = new Display();

  public static EV3 get() {
    return sEV3;
  }

  private LocalEV3() {
    for (String name : new String[] {"A", "B", "C", "D"}) {
      mPorts.put(name, new MotorPort());
    }
    for (String name : new String[] {"S1", "S2", "S3", "S4"}) {
      mPorts.put(name, new SensorPort());
    }
  }

  @Override
  public Port getPort(String portName) {
    Port port = mPorts.get(portName);
    if (null == port) {
      throw new IllegalArgumentException("No such port " + portName);
    }
    return port;
  }

  @Override
  public Power getPower() {
    // six fresh AA cells
    return () -> 9.0f;
  }

  @Override
  public TextLCD getTextLCD() {
    return mLCD;
  }

  private static class SensorPort implements Port {
    @Override
    public <T extends IOPort> T open(Class<T> portclass) {
      throw new UnsupportedOperationException("A sensor port does not drive a motor");
    }
  }

  /** Counts tacho degrees from the power it was given over time: full power turns getVoltage() * 100 degrees a second. */
  private static class MotorPort implements Port, TachoMotorPort {

    private double mTacho;
    private double mDegreesPerSecond;
    private long mLastNanos = System.nanoTime();

    @Override
    public <T extends IOPort> T open(Class<T> portclass) {
      return portclass.cast(this);
    }

    @Override
    public synchronized void setPWMMode(int mode) {}

    @Override
    public synchronized void controlMotor(int power, int mode) {
      advance();
      int direction = mode == FORWARD ? 1 : mode == 2 ? -1 : 0; // 2: backward
      mDegreesPerSecond = direction * Math.max(-100, Math.min(100, power)) * sEV3.getPower().getVoltage();
    }

    @Override
    public synchronized int getTachoCount() {
      advance();
      return (int) Math.round(mTacho);
    }

    @Override
    public synchronized void resetTachoCount() {
      advance();
      mTacho = 0;
    }

    private void advance() {
      long now = System.nanoTime();
      mTacho += mDegreesPerSecond * (now - mLastNanos) / 1e9;
      mLastNanos = now;
    }
  }

  /** The brick's 18x8 character display, printed to stdout on each refresh. */
  private static class Display implements TextLCD {

    private final char[][] mText = new char[8][18];

    Display() {
      clear();
    }

    @Override
    public synchronized void refresh() {
      for (char[] line : mText) {
        System.out.println("LCD|" + new String(line) + "|");
      }
    }

    @Override
    public synchronized void clear() {
      for (int y = 0; y < mText.length; y++) {
        clear(y);
      }
    }

    @Override
    public synchronized void clear(int y) {
      clear(0, y, mText[0].length);
    }

    @Override
    public synchronized void clear(int x, int y, int n) {
      drawString(" ".repeat(Math.max(0, n)), x, y);
    }

    @Override
    public synchronized void drawChar(char c, int x, int y) {
      drawString(String.valueOf(c), x, y);
    }

    @Override
    public synchronized void drawInt(int i, int x, int y) {
      drawString(Integer.toString(i), x, y);
    }

    @Override
    public synchronized void drawInt(int i, int places, int x, int y) {
      drawString(String.format("%" + places + "d", i), x, y);
    }

    @Override
    public synchronized void drawString(String str, int x, int y) {
      for (int i = 0; i < str.length() && y >= 0 && y < mText.length; i++) {
        if (x + i >= 0 && x + i < mText[y].length) {
          mText[y][x + i] = str.charAt(i);
        }
      }
    }

    @Override
    public synchronized void drawString(String str, int x, int y, boolean inverted) {
      drawString(str, x, y);
    }
  }
}
