/* Stand-in for the BlueJ IDE (the extension's host, which no registry serves): starts the extension of a BlueJ lib folder on a project folder and shows its menus and preferences. */
package bluej;

import bluej.extensions.BClass;
import bluej.extensions.BPackage;
import bluej.extensions.BProject;
import bluej.extensions.BlueJ;
import bluej.extensions.Extension;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.Properties;
import java.util.StringJoiner;
import java.util.jar.JarFile;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

/**
 * Usage: java -cp jallelin-stubs.jar bluej.StandInBlueJ &lt;BlueJ lib folder&gt; &lt;project folder&gt;.
 * System properties: bluej.language (default english), org.jallelin.robot.id (kept as the extension property).
 */
public class StandInBlueJ {

  /** Creates the extension named by the Main-Class of &lt;lib&gt;/extensions/jallelin-tools.jar. */
  public static Extension load(File libDir) throws Exception {
    // Only this one jar is loaded, whereas BlueJ loads every jar in its extensions folder and
    // reads each jar's Main-Class the same way.
    File jar = new File(libDir, "extensions" + File.separator + "jallelin-tools.jar");
    String name;
    try (JarFile jarFile = new JarFile(jar)) {
      name = jarFile.getManifest().getMainAttributes().getValue("Main-Class");
    }
    ClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, StandInBlueJ.class.getClassLoader());
    return (Extension) loader.loadClass(name).getDeclaredConstructor().newInstance();
  }

  /** Opens the project folder as the current package (the default package) and starts the extension. */
  public static BlueJ open(File libDir, File projectDir, Extension extension) {
    Properties properties = new Properties();
    properties.setProperty("bluej.language", System.getProperty("bluej.language", "english"));
    BlueJ bluej = new BlueJ(libDir, properties);
    String robotId = System.getProperty("org.jallelin.robot.id");
    if (robotId != null) {
      bluej.setExtensionPropertyString("org.jallelin.robot.id", robotId);
    }
    bluej.setCurrentPackage(new BPackage(new BProject(projectDir), projectDir, ""), null);
    // The extension starts without isCompatible being asked first, whereas BlueJ checks
    // isCompatible before it calls startup.
    extension.startup(bluej);
    return bluej;
  }

  /** Right-click on a class: selects it, then asks the extension for its menu item. */
  public static JMenuItem classMenuItem(BlueJ bluej, String className) throws Exception {
    BPackage bpackage = bluej.getCurrentPackage();
    StringJoiner classPath = new StringJoiner(File.pathSeparator);
    File[] userlib = new File(bluej.getSystemLibDir(), "userlib").listFiles((d, n) -> n.endsWith(".jar"));
    for (File jar : userlib == null ? new File[0] : userlib) {
      classPath.add(jar.getPath());
    }
    BClass bclass = new BClass(bpackage, className, new File(bpackage.getDir(), className + ".java"), classPath.toString());
    bpackage.setCurrentClasses(bclass);
    return bluej.getMenuGenerator().getClassMenuItem(bclass);
  }

  public static void main(String[] args) throws Exception {
    File libDir = new File(args[0]).getAbsoluteFile();
    File projectDir = new File(args[1]).getAbsoluteFile();
    BlueJ bluej = open(libDir, projectDir, load(libDir));
    SwingUtilities.invokeLater(() -> {
      JFrame frame = new JFrame("BlueJ stand-in: " + projectDir);
      frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
      BPackage bpackage = bluej.getCurrentPackage();
      bpackage.setFrame(frame);
      bluej.setCurrentPackage(bpackage, frame);
      JMenu tools = new JMenu("Tools");
      tools.add(bluej.getMenuGenerator().getToolsMenuItem(bpackage));
      JMenuItem preferences = new JMenuItem("Preferences");
      preferences.addActionListener(e -> {
        JDialog dialog = new JDialog(frame, "Preferences", true);
        bluej.getPreferenceGenerator().loadValues();
        dialog.add(bluej.getPreferenceGenerator().getPanel());
        JButton ok = new JButton("OK");
        ok.addActionListener(o -> {
          bluej.getPreferenceGenerator().saveValues();
          dialog.dispose();
        });
        dialog.add(ok, BorderLayout.SOUTH);
        dialog.pack();
        dialog.setVisible(true);
      });
      tools.add(preferences);
      JMenuBar bar = new JMenuBar();
      bar.add(tools);
      frame.setJMenuBar(bar);
      JPanel classes = new JPanel(new GridLayout(0, 1, 8, 8));
      String[] sources = projectDir.list((d, n) -> n.endsWith(".java"));
      Arrays.sort(sources);
      for (String source : sources) {
        String className = source.substring(0, source.length() - 5);
        JButton button = new JButton(className);
        button.addActionListener(e -> {
          try {
            JPopupMenu popup = new JPopupMenu();
            popup.add(classMenuItem(bluej, className));
            popup.show(button, 0, button.getHeight());
          } catch (Exception ex) {
            ex.printStackTrace();
          }
        });
        classes.add(button);
      }
      frame.add(classes, BorderLayout.NORTH);
      frame.setSize(480, 320);
      frame.setVisible(true);
    });
  }
}
