package org.jallelin.tools;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * Prepares an SD card for the EV3: unpacks lejosimage.zip of the leJOS EV3 home (system property
 * ev3.home) onto the card and copies the EV3 Java runtime archive (ejre-*.tar.gz) beside it.
 * Started by the Tools menu's 'EV3 SD card' action, whose viewer shows the output.
 */
public class EV3SDCard {
  static final String IMAGE = "lejosimage.zip";

  public static void main(String[] args) {
    try {
      File image = image(System.getProperty("ev3.home"));
      File card = choose("Select the folder of the SD card", JFileChooser.DIRECTORIES_ONLY);
      File runtime = null == card ? null :
          choose("Select the EV3 Java runtime (ejre-*.tar.gz)", JFileChooser.FILES_ONLY);
      if (null == runtime) {
        System.err.println("Cancelled, the SD card is not prepared.");
        System.exit(1);
      }
      prepare(image, card, runtime);
    } catch (IOException e) {
      System.err.println(e.getMessage());
      System.err.println("The SD card is not prepared.");
      System.exit(1);
    }
    // The file choosers leave the AWT threads running.
    System.exit(0);
  }

  /**
   * The image to unpack: lejosimage.zip in the folder ev3Home.
   */
  static File image(String ev3Home) throws IOException {
    if (null == ev3Home)
      throw new IOException("ev3.home is not set.");
    File rtn = new File(ev3Home, IMAGE);
    if (!rtn.isFile())
      throw new FileNotFoundException("Missing " + rtn.getPath());
    return rtn;
  }

  /**
   * Asks for a file or folder; null when cancelled.
   */
  static File choose(String title, int mode) {
    JFileChooser fc = new JFileChooser();
    fc.setDialogTitle(title);
    fc.setFileSelectionMode(mode);
    if (JFileChooser.FILES_ONLY == mode)
      fc.setFileFilter(new FileNameExtensionFilter("ejre-*.tar.gz", "gz"));
    return JFileChooser.APPROVE_OPTION == fc.showOpenDialog(null) ? fc.getSelectedFile() : null;
  }

  /**
   * Unpacks image into the folder card and copies runtime into it. The steps go to System.err,
   * because the action's viewer becomes visible on error output only.
   */
  static void prepare(File image, File card, File runtime) throws IOException {
    System.err.println("Unpacking " + image.getPath() + " to " + card.getPath() + " ...");
    ZipInputStream in = new ZipInputStream(new FileInputStream(image));
    try {
      for (ZipEntry e = in.getNextEntry(); null != e; e = in.getNextEntry()) {
        File f = new File(card, e.getName());
        if (e.isDirectory()) {
          f.mkdirs();
          continue;
        }
        f.getParentFile().mkdirs();
        Files.copy(in, f.toPath(), StandardCopyOption.REPLACE_EXISTING);
        System.err.println("  " + e.getName());
      }
    } finally {
      in.close();
    }
    System.err.println("Copying " + runtime.getPath() + " to " + card.getPath() + " ...");
    Files.copy(runtime.toPath(), new File(card, runtime.getName()).toPath(),
        StandardCopyOption.REPLACE_EXISTING);
    System.err.println("The SD card in " + card.getPath() + " is prepared for the EV3.");
  }
}
