/*
 * Checks three simulator rules: a session-state listener reports each new state through its
 * callback as it happens, the pause and suspend controls start disabled in hidden mode, and the
 * stdout/stderr drain swaps System.out and System.err and has restored them by the time its stop
 * returns. The button helper finds a control by type and label anywhere in a Swing container tree.
 */
package org.jallelin.robot.sim;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.awt.Component;
import java.awt.Container;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JCheckBox;

import org.jallelin.robot.defs.ESimulationMode;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

class XSimulationRulesTest {

	@Test
	void sessionStateListenerReportsEachStepWhenItHappens() {
		List<ESessionState> seen = new ArrayList<>();
		// The anonymous class gives only getKey and sessionStateChanging, and the session methods
		// called below are BSessionStateListener's own, so seen records the new states they
		// report.
		BSessionStateListener listener = new BSessionStateListener() {
			@Override
			public String getKey() {
				return "test";
			}
			@Override
			public void sessionStateChanging(ESessionState oldState, ESessionState newState) {
				seen.add(newState);
			}
		};
		assertEquals(List.of(), seen);
		listener.startSession();
		listener.pauseSession();
		// The state must already read PAUSING as soon as pauseSession returns.
		assertEquals(ESessionState.PAUSING, listener.getSessionState());
		listener.resumeSession();
		listener.stopSession();
		assertEquals(List.of(ESessionState.RUNNING, ESessionState.PAUSING, ESessionState.RUNNING,
				ESessionState.STOPPED), seen);
	}

	@Test
	void pauseIsDisabledBeforeStart() {
		XSimulation.setMode(ESimulationMode.HIDDEN);
		// Each panel test first sets up a new session with init but never starts it, so the
		// controls see a session that has not begun.
		XSimulationModel.getNewRobotSession(null, null).init();
		XSimulationControlPanel panel = new XSimulationControlPanel(true);
		assertFalse(button(panel, JButton.class, XMsg.PAUSE).isEnabled());
	}

	@Test
	void suspendIsDisabledWhileBreaksAreOff() {
		XSimulation.setMode(ESimulationMode.HIDDEN);
		XSimulationModel.getNewRobotSession(null, null).init();
		XPreferences.Write prefs = XPreferences.getWriteInstance();
		prefs.setSimBreaksEnabled(false);
		// The preference is stored before the panel is built and initialised, the order the
		// checkbox check depends on.
		prefs.store();
		XSettingsPanel panel = new XSettingsPanel(true);
		panel.init();
		assertFalse(button(panel, JCheckBox.class, XMsg.SUSPEND_ROBOT_THREAD).isEnabled());
	}

	/**
	 * Depth-first search that returns the first button of the given type whose text equals text,
	 * or null. A nested container that holds a match is searched twice, once to test it and once
	 * to return the match.
	 */
	static <T extends AbstractButton> T button(Container c, Class<T> type, String text) {
		for (Component child : c.getComponents()) {
			if (type.isInstance(child) && text.equals(((AbstractButton) child).getText()))
				return type.cast(child);
			if (child instanceof Container && null != button((Container) child, type, text))
				return button((Container) child, type, text);
		}
		return null;
	}

	@Test
	@Timeout(10)
	void drainGivesTheStreamsBackBeforeItsStopReturns() throws InterruptedException {
		PrintStream out = System.out, err = System.err;
		XSimulation.startOutErrStreamDrain();
		while (System.err == err) Thread.sleep(1);
		assertNotSame(out, System.out);
		// The asserts that follow need the original streams back as soon as stop returns, with no
		// wait.
		XSimulation.stopOutErrStreamDrain();
		assertSame(out, System.out);
		assertSame(err, System.err);
	}
}
