/* Stand-in for the leJOS EV3 PC tools (host: a leJOS EV3 install, which no registry serves): EV3 control lists the files on the brick. */
package lejos.ev3.tools;

public class EV3Control {

  public static void main(String[] args) {
    lejos.pc.tools.Brick.list(lejos.pc.tools.Brick.dir("ev3.home"), "/");
  }
}
