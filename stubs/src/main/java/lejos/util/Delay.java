/* Stand-in for leJOS NXJ (host: the NXT brick, which no registry serves); holds only what jallelin calls and does the device's plain part on this machine. */
package lejos.util;

public class Delay {

  public static void msDelay(long period) {
    try {
      Thread.sleep(period);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
  }
}
