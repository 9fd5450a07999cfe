/*
 * Tab panel that shows the program's standard output and error streams. init, guarded to run once,
 * fetches session 0. startLogging, also run once, works on the Swing event thread: it swaps
 * System.out and System.err for pipes whose reading ends feed the embedded stream panel, registers
 * a handler that stops this logging when the session terminates, and prints a banner. Because
 * startLogging and SessionHandler both read mSession, init must be called first. Whenever the
 * error text area reports a log event, the panel brings its own tab to the front.
 */
package org.jallelin.robot.sim;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintStream;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import org.jallelin.pc.swing.XLogStreamTextArea;
import org.jallelin.pc.swing.XOutErrStreamPanel;

public class XInfoPanel extends JPanel implements XLogStreamTextArea.ILogListener {

	/**
	 * Once-only guards: compareAndSet lets just the first caller of init or startLogging proceed.
	 */
	private AtomicBoolean mInitialized = new AtomicBoolean(false);
	private AtomicBoolean mStarted = new AtomicBoolean(false);
	private volatile boolean mOutputBlocked = true;

	private XSession mSession = null;
	/**
	 * Reading ends of the pipes that replace System.out and System.err; they are handed to
	 * mOutErrPanel.
	 */
	private PipedInputStream mISOut = null;
	private PipedInputStream mISErr = null;

	// ****** Graphic Widgets **************************************************

	private JTabbedPane mTappedPane;
	private XOutErrStreamPanel mOutErrPanel;

	// ===========================================================================

	public XInfoPanel(JTabbedPane tappedPane) {
		super(new GridBagLayout());
		mTappedPane = tappedPane;
		mOutErrPanel = new XOutErrStreamPanel();

		// ****** Layout ****************
		Dimension dmin = new Dimension(210, 346);
		Dimension dmax = new Dimension(600, 346);

		mOutErrPanel.setPreferredSize(dmin);
		mOutErrPanel.setMinimumSize(dmin);
		mOutErrPanel.setMaximumSize(dmax);

		GridBagConstraints gridBagC = new GridBagConstraints();

		gridBagC.gridx = 0;
		gridBagC.gridy = 0;
		gridBagC.weightx = 1;
		gridBagC.fill = GridBagConstraints.HORIZONTAL;
		gridBagC.insets = new Insets(1, 1, 1, 1);

		add(mOutErrPanel, gridBagC);

		// Only error output, not normal output, brings this tab forward through logEvent.
		mOutErrPanel.getErrTA().addListener(this);
	}

	// ==========================================================================

	public void init() {

		if (!mInitialized.compareAndSet(false, true)) {
			return;
		}

		mSession = XSimulationModel.getRobotSession(0);
		// Proportional location 1.0 moves the divider to the far end, giving the split pane's
		// first side all the space.
		mOutErrPanel.getSplitPane().setDividerLocation(1.0);
	}

	// ==========================================================================
	//
	class SessionHandler extends BSessionHandler {

		/* (non-Javadoc)
		 * @see org.jallelin.robot.sim.BSessionHandler#getKey()
		 */
		@Override
		public String getKey() {
			// The key is built from this class's simple name and the session ID, so it differs per
			// session.
			return XInfoPanel.class.getSimpleName() + ".Session#" + mSession.getID();
		}

		/* (non-Javadoc)
		 * @see org.jallelin.robot.sim.BSessionHandler#terminateSession()
		 */
		@Override
		public void terminateSession() {
			mOutErrPanel.stopLogging();
		}

	}

	// ==========================================================================

	@Override
	public void logEvent(XLogStreamTextArea out) {

		// Changes the selection only when a different tab is showing.
		if (!mTappedPane.getSelectedComponent().equals(this)) {
			mTappedPane.setSelectedComponent(this);
		}
	}

	// ==========================================================================

	public void startLogging() {

		if (!mStarted.compareAndSet(false, true)) {
			return;
		}

		// OUT/ERR stream was changed in XSimulation class
		//
		SwingUtilities.invokeLater(new Runnable() {

			@Override
			public void run() {

				XSimulation.stopOutErrStreamDrain();

				// The original streams are kept so a failed pipe setup can restore them. mStarted
				// stays set in that case, so later calls do not retry.
				PrintStream orgOut = System.out;
				PrintStream orgErr = System.err;
				PipedOutputStream outPI;
				PipedOutputStream errPI;

				try {
					outPI = new PipedOutputStream();
					mISOut = new PipedInputStream(outPI);
					System.setOut(new PrintStream(outPI));

					errPI = new PipedOutputStream();
					mISErr = new PipedInputStream(errPI);
					System.setErr(new PrintStream(errPI));

					mSession.addSessionHandler(new SessionHandler());

				} catch (IOException ex) {

					System.setOut(orgOut);
					System.setErr(orgErr);
					return;
				}

				// Reading starts only after both pipes and the session handler exist.
				mOutErrPanel.startLogging(mISOut, mISErr);

				// The banner is written through the redirected System.out, so it appears in the
				// panel.
				System.out.print("www.robotsim.example ((c)");
				System.out.print(XMsg.COPYRIGHT);
				System.out.println(")");
				System.out.print(XMsg.VERSION);
				System.out.print(": ");
				System.out.println(XMsg.VERSION_NUMBER);
				System.out.print(XMsg.AUTHOR);
				System.out.println(": Jordan Doe");
				System.out.print(XMsg.PUBLISHED_UNDER);
				System.out.println(": GNU GPLv3\n");
			}
		});

	}
}
