/*
 * Checks that XSharedData hands a float array from a master to a reader that opens the same name,
 * and that a name it cannot map fails with IllegalStateException on create and again on read.
 */
package org.jallelin.pc.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.jallelin.pc.util.XSharedData.XFloatArray;
import org.junit.jupiter.api.Test;

class XSharedDataTest {

  /**
   * The process id keeps the name apart from test JVMs running at the same time.
   */
  private final String mName = "jallelin-test-" + ProcessHandle.current().pid();

  @Test
  void aFloatArrayWrittenByTheMasterIsReadUnderTheSameName() {
    XSharedData master = new XSharedData(mName, true);
    XFloatArray written = new XFloatArray(master, 3);
    master.create();
    written.set(new float[] {1.5f, -2f, 3.25f});
    master.write();

    XSharedData reader = new XSharedData(mName, false);
    XFloatArray read = new XFloatArray(reader, 3);
    reader.create();
    reader.read();
    float[] values = new float[3];
    read.get(values);
    assertArrayEquals(new float[] {1.5f, -2f, 3.25f}, values);
  }

  @Test
  void aBlockThatCannotBeMappedFailsAtCreate() {
    // The folder part of the name does not exist, so the block cannot be mapped.
    XSharedData data = new XSharedData("no-such-folder/" + mName, true);
    assertThrows(IllegalStateException.class, data::create);
    assertThrows(IllegalStateException.class, data::read);
  }
}
