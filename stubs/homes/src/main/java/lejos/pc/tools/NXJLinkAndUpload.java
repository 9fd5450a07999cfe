/* Stand-in for the leJOS PC tools (host: a leJOS install, which no registry serves): links a program by packing its classes and the class path's into <brick>/<class>.nxj. */
package lejos.pc.tools;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Arguments as leJOS takes them: [--verbose] [--writeorder LE] [--bootclasspath cp] --classpath cp mainClass. */
public class NXJLinkAndUpload {

  /**
   * Arguments are taken as --writeorder, --bootclasspath and --classpath. In this stub the first
   * two are skipped together with their values, and the .nxj is a zip of class files in a local
   * folder. leJOS writes a binary program image instead and uploads it to the NXT.
   */
  public static void main(String[] args) throws Exception {
    String classPath = ".";
    String mainClass = null;
    for (int i = 0; i < args.length; i++) {
      if (args[i].equals("--classpath")) {
        classPath = args[++i];
      } else if (args[i].equals("--writeorder") || args[i].equals("--bootclasspath")) {
        i++;
      } else if (!args[i].startsWith("-")) {
        mainClass = args[i];
      }
    }
    File out = new File(Brick.dir("nxj.home"), mainClass + ".nxj");
    Set<String> names = new HashSet<>();
    try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(out))) {
      for (String entry : classPath.split(File.pathSeparator)) {
        File f = new File(entry);
        if (f.isDirectory()) {
          try (Stream<Path> paths = Files.walk(f.toPath())) {
            for (Path p : (Iterable<Path>) paths.filter(p -> p.toString().endsWith(".class"))::iterator) {
              add(zip, names, f.toPath().relativize(p).toString().replace(File.separatorChar, '/'), Files.readAllBytes(p));
            }
          }
        } else if (f.isFile()) {
          try (JarFile jar = new JarFile(f)) {
            for (JarEntry e : Collections.list(jar.entries())) {
              if (e.getName().endsWith(".class")) {
                add(zip, names, e.getName(), jar.getInputStream(e).readAllBytes());
              }
            }
          }
        }
      }
    }
    if (mainClass == null || !names.contains(mainClass.replace('.', '/') + ".class")) {
      out.delete();
      System.err.println("Class not found: " + mainClass);
      System.exit(1);
    }
    System.err.println("Linked " + names.size() + " classes, uploaded " + out.getName());
  }

  private static void add(ZipOutputStream zip, Set<String> names, String name, byte[] bytes) throws Exception {
    if (names.add(name)) {
      zip.putNextEntry(new ZipEntry(name));
      zip.write(bytes);
      zip.closeEntry();
    }
  }
}
