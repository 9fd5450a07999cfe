/* Stand-in for leJOS NXJ (host: the NXT brick, which no registry serves); holds only what jallelin calls and does the device's plain part on this machine. */
package lejos.nxt;

/** Nobody presses the brick's buttons here: never down. */
public class Button {

  public static final Button ENTER = new Button();
  public static final Button ESCAPE = new Button();
  public static final Button LEFT = new Button();
  public static final Button RIGHT = new Button();

  public boolean isDown() {
    return false;
  }
}
