package org.jallelin.robot.swing;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.InputStream;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;

/*****************************************************************************/

/*
 *  C L A S S   X O U T E R R S T R E A M P A N E L
 */

/*
 *  This Panel shows an output and an error stream in a Splitpane,
 *  each in its own textfield.
 */

public class XOutErrStreamPanel extends JPanel implements XLogStreamTextArea.ILogListener
{
	/**
	 * These flags are cleared on each start, so the divider is adjusted only on the first text
	 * from each stream.
	 */
	private boolean mHasOutput = false;
	private boolean mHasError = false;

	private XLogStreamTextArea mOutTextArea = new XLogStreamTextArea();
	private XLogStreamTextArea mErrTextArea;
	private JSplitPane mSplitPane;

	public XOutErrStreamPanel()
	{
		super(new GridBagLayout());

		/* Setup Textfield for output-stream and register listener to it */

		mOutTextArea.setEditable(false);
		mOutTextArea.setLineWrap(true);
		mOutTextArea.setWrapStyleWord(true);
		// One listener serves both areas, and logEvent tells them apart by identity.
		mOutTextArea.addListener(this);

		/* Setup Textfield for err-stream and register listener to it */

		mErrTextArea = new XLogStreamTextArea();
		mErrTextArea.setEditable(false);
		mErrTextArea.setForeground(Color.RED);
		mErrTextArea.setLineWrap(true);
		mErrTextArea.setWrapStyleWord(true);
		mErrTextArea.addListener(this);

		/* Setup Splittpane for output and error */

		final JScrollPane topScrollPane = new JScrollPane(mOutTextArea);
		final JScrollPane bottomScrollPane = new JScrollPane(mErrTextArea);

		mSplitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, topScrollPane,
				bottomScrollPane);

		final GridBagConstraints c = new GridBagConstraints();

		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 1.0;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.BOTH;
		c.insets = new Insets(1, 1, 1, 1);

		add(mSplitPane, c);
	}

	/*
	 *  Called from the timer thread after new text has been appended
	 *  to a text area. Don't sync this method!
	 */
	public void logEvent(XLogStreamTextArea area)
	{
		/* First line in Textfield for Out-stream? */

		if (false == this.mHasOutput && area.equals(this.mOutTextArea))
		{
			this.mHasOutput = true;

			// A divider at or above its minimum leaves the top output pane collapsed. Centre it so
			// the new output shows.
			if (this.mSplitPane.getMinimumDividerLocation() >= this.mSplitPane
					.getDividerLocation())
			{
				this.mSplitPane.setDividerLocation(.5);
			}
		}

		/* First line in Textfield for Err-stream? */

		else if (false == this.mHasError && area.equals(this.mErrTextArea))
		{
			this.mHasError = true;

			// A divider at or below its maximum leaves the bottom error pane collapsed.
			if (this.mSplitPane.getMaximumDividerLocation() <= this.mSplitPane
					.getDividerLocation())
			{
				this.mSplitPane.setDividerLocation(.5);
			}
		}
	}

	/******************************************************************************/

	/*
	 *  Returns textfield for out-stream
	 */
	public XLogStreamTextArea getOutTA()
	{
		return this.mOutTextArea;
	}

	/*
	 *  Returns textfield for err-stream
	 */

	public XLogStreamTextArea getErrTA()
	{
		return this.mErrTextArea;
	}

	/*
	 *  Returns splittpane
	 */
	public JSplitPane getSplitPane()
	{
		return this.mSplitPane;
	}

	/* Start/Stop ************************************************************/

	public void startLogging(InputStream outStream, InputStream errStream)
	{
		// Text from earlier runs stays in both areas, because stopping only ends reading.
		stopLogging();

		this.mHasOutput = false;
		this.mHasError = false;

		this.mOutTextArea.startLogging(outStream);
		this.mErrTextArea.startLogging(errStream);
	}

	/**
	 * This holds the panel lock while each area waits for a running read. That read calls
	 * logEvent, so a synchronized logEvent would deadlock the two threads.
	 */
	public synchronized void stopLogging()
	{
		this.mOutTextArea.stopLogging();
		this.mErrTextArea.stopLogging();
	}

}

/*****************************************************************************/
