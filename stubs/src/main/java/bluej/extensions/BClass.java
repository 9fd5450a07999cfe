/* Stand-in for the BlueJ extension API (host: the BlueJ IDE, which no registry serves); holds only what jallelin calls. */
package bluej.extensions;

import java.io.File;

public class BClass {

  private final BPackage mPackage;
  private final String mName;
  private final File mJavaFile;
  private final String mClassPath;

  /** classPath: the libraries javac gets (BlueJ's userlib jars). */
  public BClass(BPackage bpackage, String name, File javaFile, String classPath) {
    mPackage = bpackage;
    mName = name;
    mJavaFile = javaFile;
    mClassPath = classPath;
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
    javax.tools.JavaCompiler javac = javax.tools.ToolProvider.getSystemJavaCompiler();
    if (javac == null) {
      throw new CompilationNotStartedException("no javac in this Java runtime");
    }
    // Like BlueJ: the class file goes next to its source; errors go to stderr.
    File root = mPackage.getProject().getDir();
    javac.run(null, null, null, "-classpath", mClassPath + File.pathSeparator + root, "-sourcepath", root.getPath(), mJavaFile.getPath());
  }
}
