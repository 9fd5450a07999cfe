/* Stand-in for the leJOS EV3 PC tools (host: a leJOS EV3 install, which no registry serves): copies a file to its remote path inside the folder that stands for the brick. */
package lejos.ev3.tools;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/** Arguments: -n robotAddress localFile remotePath. */
public class EV3ScpUpload {

  public static void main(String[] args) throws Exception {
    File target = new File(lejos.pc.tools.Brick.dir("ev3.home"), args[3]);
    target.getParentFile().mkdirs();
    Files.copy(new File(args[2]).toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
    System.err.println("Uploaded " + args[2] + " to " + args[1] + ":" + args[3]);
  }
}
