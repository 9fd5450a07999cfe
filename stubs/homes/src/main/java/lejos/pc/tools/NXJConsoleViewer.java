/* Stand-in for the leJOS PC tools (host: a leJOS install, which no registry serves): the console viewer prints what the brick's program wrote to its console file. */
package lejos.pc.tools;

import java.io.File;
import java.nio.file.Files;

public class NXJConsoleViewer {

  public static void main(String[] args) throws Exception {
    File console = new File(Brick.dir("nxj.home"), "console.txt");
    if (console.isFile()) {
      System.err.print(new String(Files.readAllBytes(console.toPath())));
    } else {
      System.err.println("No console output on the brick.");
    }
  }
}
