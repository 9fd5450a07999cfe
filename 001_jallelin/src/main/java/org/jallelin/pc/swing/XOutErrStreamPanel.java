/*
 * Shows a subprocess's standard output and error streams in two read-only, word-wrapping text
 * areas stacked in a vertical split pane, with error text in red. The panel listens to both areas,
 * so the first lines printed for each stream reopen that stream's half of the split if the divider
 * had hidden it. startLogging stops any earlier streams, resets those first-output flags and hands
 * each stream to its area's polling timer.
 */
package org.jallelin.pc.swing;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.InputStream;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;

/**
 * 
 * Panel showing two XLogStreamTextArea, one for the out and one for
 * the error stream of a subprocess
 * 
 */
public class XOutErrStreamPanel extends JPanel 
	implements XLogStreamTextArea.ILogListener 
{
	/**
	 * Set once the output area has printed lines since the last startLogging, so the divider is
	 * adjusted at most once per stream.
	 */
	private boolean mHasOutput = false;
	private boolean mHasError = false;
	private XLogStreamTextArea mOutTextArea = new XLogStreamTextArea();
	private XLogStreamTextArea mErrTextArea;
	private JSplitPane mSplitPane;
	
	
	public XOutErrStreamPanel() {
		super(new GridBagLayout());

		mOutTextArea.setEditable(false);
		mOutTextArea.setLineWrap(true);
		mOutTextArea.setWrapStyleWord(true);
		mOutTextArea.addListener(this);

		mErrTextArea = new XLogStreamTextArea();
		mErrTextArea.setEditable(false);
		mErrTextArea.setForeground(Color.RED);
		mErrTextArea.setLineWrap(true);
		mErrTextArea.setWrapStyleWord(true);
		mErrTextArea.addListener(this);
		
		final JScrollPane spO = new JScrollPane(mOutTextArea);
		final JScrollPane spE = new JScrollPane(mErrTextArea);
		mSplitPane = 
				new JSplitPane(JSplitPane.VERTICAL_SPLIT, 
						spO, 
						spE);
		
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 1.0;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.BOTH;
		c.insets = new Insets(1, 1, 1, 1);
		this.add(mSplitPane, c);
	}
	
	
	/*
	 * @see org.jallelin.pc.swing.XLogStreamTextArea.ILogListener#logEvent(org.jallelin.pc.swing.XLogStreamTextArea)
	 */
	@Override
	public void logEvent(XLogStreamTextArea sender) {
		// Called on the shared timer thread of XLogStreamTextArea after a poll that printed lines.
		// A divider at or above its minimum leaves the output pane with no height, so it is moved
		// to the middle; for error output the check is at the maximum, where the error pane has
		// none.
		if( false == mHasOutput && sender.equals(mOutTextArea) ) {
			mHasOutput = true;
			if( mSplitPane.getMinimumDividerLocation() >= mSplitPane.getDividerLocation() )
				mSplitPane.setDividerLocation(0.5);			
			return;
		} else if( false == mHasError && sender.equals(mErrTextArea) ){
			mHasError = true;
			if( mSplitPane.getMaximumDividerLocation() <= mSplitPane.getDividerLocation() )
				mSplitPane.setDividerLocation(0.5);			
			return;
		}
	}
	
	public XLogStreamTextArea getOutTA() {
		return mOutTextArea;
	}

	public XLogStreamTextArea getErrTA() {
		return mErrTextArea;
	}

	public JSplitPane getSplitPane() {
		return mSplitPane;
	}

	/**
	 * Starts logging of given streams
	 * 
	 * @param outStream
	 * @param errStream
	 */
	public void startLogging(InputStream outStream, InputStream errStream) {
		stopLogging();
		mHasOutput = false;
		mHasError = false;
		mOutTextArea.startLogging(outStream);
		mErrTextArea.startLogging(errStream);
	}
	
	/**
	 * Stops logging of given streams
	 */
	public synchronized void stopLogging() {
		mOutTextArea.stopLogging();
		mErrTextArea.stopLogging();
	}	
}
