/* Stand-in for leJOS NXJ (host: the NXT brick, which no registry serves); holds only what jallelin calls and does the device's plain part on this machine. */
package lejos.nxt;

/** The brick's 16x8 character display, printed to stdout on each refresh. */
public class LCD {

  private static final char[][] sText = new char[8][16];

  static {
    clear();
  }

  public static synchronized void refresh() {
    for (char[] line : sText) {
      System.out.println("LCD|" + new String(line) + "|");
    }
  }

  public static synchronized void clear() {
    for (int y = 0; y < sText.length; y++) {
      clear(y);
    }
  }

  public static synchronized void clear(int y) {
    clear(0, y, 16);
  }

  public static synchronized void clear(int x, int y, int n) {
    drawString(" ".repeat(Math.max(0, n)), x, y);
  }

  public static synchronized void drawChar(char c, int x, int y) {
    drawString(String.valueOf(c), x, y);
  }

  public static synchronized void drawInt(int i, int x, int y) {
    drawString(Integer.toString(i), x, y);
  }

  public static synchronized void drawInt(int i, int places, int x, int y) {
    drawString(String.format("%" + places + "d", i), x, y);
  }

  public static synchronized void drawString(String str, int x, int y) {
    for (int i = 0; i < str.length() && y >= 0 && y < sText.length; i++) {
      if (x + i >= 0 && x + i < sText[y].length) {
        sText[y][x + i] = str.charAt(i);
      }
    }
  }

  public static synchronized void drawString(String str, int x, int y, boolean inverted) {
    drawString(str, x, y);
  }
}
