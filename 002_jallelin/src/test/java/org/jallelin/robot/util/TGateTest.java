/*
 * Checks the single-slot gate: a read gives only the latest write since the last read, and an
 * element taken with getWriteObject reaches readers only after commitWriteObject.
 */
package org.jallelin.robot.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class TGateTest {

	@Test
	void theLatestWriteWinsAndTheReadElementIsKept() {
		final TGate<XItem> gate = new TGate<XItem>(new XItem(0));
		// Nothing has been written yet, so the first read gives null, not the constructor's
		// element.
		assertNull(gate.read());
		gate.write(new XItem(1));
		gate.write(new XItem(2));
		final XItem read = gate.read();
		assertEquals(2, read.mValue);
		assertFalse(gate.isModified());
		for (int i = 3; i <= 6; ++i) {
			gate.write(new XItem(i));
		}
		assertEquals(2, read.mValue); // the writer never reuses the element the reader holds
		assertEquals(6, gate.read().mValue);
	}

	@Test
	void aWriteObjectStartsFromTheLatestWriteAndPassesOnCommit() {
		final TGate<XItem> gate = new TGate<XItem>(new XItem(0));
		gate.write(new XItem(5));
		final XItem item = gate.getWriteObject();
		assertEquals(5, item.mValue);
		item.mValue = 9;
		assertEquals(5, gate.read().mValue);
		gate.commitWriteObject();
		assertEquals(9, gate.read().mValue);
	}
}
