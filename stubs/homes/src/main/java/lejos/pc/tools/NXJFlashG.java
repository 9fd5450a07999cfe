/* Stand-in for the leJOS PC tools (host: a leJOS install, which no registry serves): flashing the firmware erases the brick's files. */
package lejos.pc.tools;

import java.io.File;

public class NXJFlashG {

  public static void main(String[] args) {
    File brick = Brick.dir("nxj.home");
    for (File f : brick.listFiles()) {
      if (f.isFile() && f.delete()) {
        System.err.println("Erased " + f.getName());
      }
    }
    System.err.println("Firmware flashed.");
  }
}
