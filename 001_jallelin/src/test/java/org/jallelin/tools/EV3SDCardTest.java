/*
 * Tests EV3SDCard without its file choosers. It builds a small leJOS home with a lejosimage.zip
 * and a runtime archive in a temporary folder, calls image and prepare directly, and compares the
 * card's files byte for byte. A second test checks the messages image gives when ev3.home is unset
 * or holds no image.
 */
package org.jallelin.tools;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EV3SDCardTest {

  @TempDir
  Path mDir;

  @Test
  void unpacksTheImageAndCopiesTheRuntimeOntoTheCard() throws Exception {
    File home = Files.createDirectories(mDir.resolve("ev3")).toFile();
    // The zip has a directory entry, a file below it and a top-level file, so prepare's directory
    // branch and its parent creation both run.
    try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(new File(home, EV3SDCard.IMAGE)))) {
      out.putNextEntry(new ZipEntry("lejos/"));
      out.putNextEntry(new ZipEntry("lejos/bin/init.sh"));
      out.write("start".getBytes());
      out.putNextEntry(new ZipEntry("uImage"));
      out.write(new byte[] {1, 2, 3});
    }
    // These bytes are only compared back after the copy; prepare never reads the archive's
    // contents.
    File runtime = Files.write(mDir.resolve("ejre-7u60.tar.gz"), new byte[] {31, -117, 8}).toFile();
    File card = Files.createDirectories(mDir.resolve("card")).toFile();

    // Calling prepare directly skips main and the dialogs, so the test runs without a display.
    EV3SDCard.prepare(EV3SDCard.image(home.getPath()), card, runtime);

    assertEquals("start", Files.readString(card.toPath().resolve("lejos/bin/init.sh")));
    assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(card.toPath().resolve("uImage")));
    assertArrayEquals(new byte[] {31, -117, 8}, Files.readAllBytes(card.toPath().resolve("ejre-7u60.tar.gz")));
  }

  @Test
  void aMissingHomeOrImageEndsWithAMessage() {
    assertEquals("ev3.home is not set.", assertThrows(IOException.class, () -> EV3SDCard.image(null)).getMessage());
    // mDir exists but holds no lejosimage.zip, so isFile fails and the message names the expected
    // path.
    Exception e = assertThrows(FileNotFoundException.class, () -> EV3SDCard.image(mDir.toString()));
    assertTrue(e.getMessage().contains(new File(mDir.toFile(), EV3SDCard.IMAGE).getPath()));
  }
}
