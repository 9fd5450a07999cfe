/* Stand-in for the BlueJ extension API (host: the BlueJ IDE, which no registry serves); holds only what jallelin calls. */
package bluej.extensions;

import java.awt.Frame;
import java.io.File;

public class BPackage {

  private final BProject mProject;
  private final File mDir;
  private final String mName;
  private Frame mFrame;
  private BClass[] mCurrentClasses = new BClass[0];

  public BPackage(BProject project, File dir, String name) {
    mProject = project;
    mDir = dir;
    mName = name;
  }

  /**
   * None of these getters ever throws here, whereas BlueJ throws ProjectNotOpenException once the
   * project is closed.
   */
  public BProject getProject() throws ProjectNotOpenException {
    return mProject;
  }

  public File getDir() throws ProjectNotOpenException, PackageNotFoundException {
    return mDir;
  }

  public String getName() throws ProjectNotOpenException, PackageNotFoundException {
    return mName;
  }

  public Frame getFrame() throws ProjectNotOpenException, PackageNotFoundException {
    return mFrame;
  }

  public BClass[] getCurrentClasses() throws ProjectNotOpenException, PackageNotFoundException {
    return mCurrentClasses;
  }

  public void setFrame(Frame frame) {
    mFrame = frame;
  }

  public void setCurrentClasses(BClass... classes) {
    mCurrentClasses = classes;
  }
}
