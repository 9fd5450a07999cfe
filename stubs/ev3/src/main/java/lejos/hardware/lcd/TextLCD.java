/* Stand-in for the leJOS EV3 devices (host: the EV3 brick; the served API jar needs the brick to run); holds only what jallelin calls and does the device's plain part on this machine. */
package lejos.hardware.lcd;

public interface TextLCD {

  void refresh();

  void clear();

  void clear(int y);

  void clear(int x, int y, int n);

  void drawChar(char c, int x, int y);

  void drawInt(int i, int x, int y);

  void drawInt(int i, int places, int x, int y);

  void drawString(String str, int x, int y);

  void drawString(String str, int x, int y, boolean inverted);
}
