/* Stand-in for the leJOS EV3 devices (host: the EV3 brick; the served API jar needs the brick to run); holds only what jallelin calls and does the device's plain part on this machine. */
package lejos.hardware;

/** Nobody presses the brick's buttons here: never down. */
public class Button {

  public static final Key ENTER = () -> false;
  public static final Key ESCAPE = () -> false;
  public static final Key LEFT = () -> false;
  public static final Key RIGHT = () -> false;
}
