/* Stand-in for leJOS NXJ (host: the NXT brick, which no registry serves); holds only what jallelin calls and does the device's plain part on this machine. */
package lejos.nxt.comm;

/** The remote console to the PC: prints to stdout. */
public class RConsole {

  public static void open() {}

  public static void close() {}

  public static void print(String s) {
    System.out.print(s);
  }

  public static void println(String s) {
    System.out.println(s);
  }
}
