/* Stand-in for the leJOS EV3 devices (host: the EV3 brick; the served API jar needs the brick to run); holds only what jallelin calls and does the device's plain part on this machine. */
package lejos.hardware;

/** No speaker here: each sound takes its time and plays nothing. */
public class Sound {

  private static int sVolume = 80;

  public static int getVolume() {
    return sVolume;
  }

  public static void setVolume(int volume) {
    sVolume = volume;
  }

  public static void beep() {
    pause(100);
  }

  public static void twoBeeps() {
    pause(200);
  }

  public static void beepSequence() {
    pause(400);
  }

  public static void beepSequenceUp() {
    pause(400);
  }

  public static void buzz() {
    pause(200);
  }

  /** Like the brick, returns when the tone has played. */
  public static void playTone(int hz, int ms) {
    pause(ms);
  }

  public static void playTone(int hz, int ms, int volume) {
    pause(ms);
  }

  public static void pause(int ms) {
    lejos.utility.Delay.msDelay(ms);
  }
}
