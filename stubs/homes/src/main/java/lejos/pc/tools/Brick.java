/* Stand-in for the leJOS PC tools (host: a leJOS install, which no registry serves): the local folder that stands for the brick. */
package lejos.pc.tools;

import java.io.File;

/** The tools write to stderr: the viewer of an action that starts a tool window shows up on error output only. */
public class Brick {

  /** The folder is the environment variable LEJOS_BRICK_DIR, else &lt;home&gt;/brick (home: the system property nxj.home or ev3.home). */
  public static File dir(String homeProperty) {
    String dir = System.getenv("LEJOS_BRICK_DIR");
    File brick = dir != null ? new File(dir) : new File(System.getProperty(homeProperty, "."), "brick");
    brick.mkdirs();
    System.err.println("Brick: " + brick.getAbsolutePath());
    return brick;
  }

  /** Prints each file on the brick with its size. */
  public static void list(File dir, String prefix) {
    File[] files = dir.listFiles();
    if (files == null) {
      return;
    }
    java.util.Arrays.sort(files);
    for (File f : files) {
      if (f.isDirectory()) {
        list(f, prefix + f.getName() + "/");
      } else {
        System.err.println(prefix + f.getName() + "  " + f.length() + " bytes");
      }
    }
  }
}
