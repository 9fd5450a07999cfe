/* Stand-in for the leJOS PC tools (host: a leJOS install, which no registry serves): the NXT browser lists the files on the brick. */
package lejos.pc.tools;

public class NXJBrowser {

  public static void main(String[] args) {
    Brick.list(Brick.dir("nxj.home"), "");
  }
}
