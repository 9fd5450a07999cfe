/* Stand-in for the BlueJ extension API (host: the BlueJ IDE, which no registry serves); holds only what jallelin calls. */
package bluej.extensions;

import java.io.File;

public class BClass {

  private final BPackage mPackage;
  private final String mName;
  private final File mJavaFile;

  public BClass(BPackage bpackage, String name, File javaFile) {
    mPackage = bpackage;
    mName = name;
    mJavaFile = javaFile;
  }

  public String getName() {
    return mName;
  }

  public BPackage getPackage() throws ProjectNotOpenException, PackageNotFoundException {
    return mPackage;
  }

  public File getJavaFile() throws ProjectNotOpenException, PackageNotFoundException {
    return mJavaFile;
  }

  public boolean isCompiled() throws ProjectNotOpenException, PackageNotFoundException {
    File classFile = new File(mJavaFile.getParentFile(), mJavaFile.getName().replaceFirst("\\.java$", ".class"));
    return classFile.lastModified() >= mJavaFile.lastModified();
  }

  public void compile(boolean waitCompileEnd)
      throws ProjectNotOpenException, PackageNotFoundException, CompilationNotStartedException {
    throw new CompilationNotStartedException("no compiler in this stand-in");
  }
}
