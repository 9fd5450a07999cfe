/* Stand-in for the BlueJ extension API (host: the BlueJ IDE, which no registry serves); holds only what jallelin calls. */
package bluej.extensions;

import java.io.File;

public class BProject {

  private final File mDir;

  public BProject(File dir) {
    mDir = dir;
  }

  public File getDir() throws ProjectNotOpenException {
    return mDir;
  }
}
