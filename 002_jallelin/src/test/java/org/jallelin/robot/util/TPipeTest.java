/*
 * Checks the pipe buffer: writes queue in order, capacity grows for each write that finds no free
 * element, read elements are reused, and a write object is queued only when committed.
 */
package org.jallelin.robot.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class TPipeTest {

	@Test
	void unreadWritesGrowThePipeAndAreReadInOrder() {
		final TPipe<XItem> pipe = new TPipe<XItem>(new XItem(0));
		final int capacity = pipe.getCapacity();
		for (int i = 1; i <= 3; ++i) {
			pipe.write(new XItem(i));
		}
		assertEquals(3, pipe.getSize());
		// Three writes with none read grow the capacity by exactly three from its starting value.
		assertEquals(capacity + 3, pipe.getCapacity());
		for (int i = 1; i <= 3; ++i) {
			assertEquals(i, pipe.read().mValue);
		}
		assertNull(pipe.read());
		// read elements are used again
		for (int i = 4; i <= 6; ++i) {
			pipe.write(new XItem(i));
		}
		assertEquals(capacity + 3, pipe.getCapacity());
		assertEquals(4, pipe.read().mValue);
	}

	@Test
	void aWriteObjectIsReadOnlyOnceCommitted() {
		final TPipe<XItem> pipe = new TPipe<XItem>(new XItem(0));
		pipe.write(new XItem(7));
		final XItem item = pipe.getWriteObject();
		assertEquals(7, item.mValue); // starts from the latest written data
		item.mValue = 8;
		assertEquals(7, pipe.read().mValue);
		// Before the commit the write object is not queued, so nothing is pending.
		assertFalse(pipe.hasNext());
		pipe.commitWriteObject();
		assertEquals(8, pipe.read().mValue);
	}
}
