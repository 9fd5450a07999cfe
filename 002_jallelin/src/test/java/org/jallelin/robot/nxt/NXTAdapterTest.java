package org.jallelin.robot.nxt;

import org.jallelin.robot.adapter.BAdapterRulesTest;

/** The NXT adapters' rules, on the NXT stand-in (stubs/). */
class NXTAdapterTest extends BAdapterRulesTest {

	NXTAdapterTest() {
		super(NXTAdapter.getAdapterFactory());
	}
}
