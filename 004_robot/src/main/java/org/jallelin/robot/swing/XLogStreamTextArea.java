package org.jallelin.robot.swing;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.JTextArea;

/*****************************************************************************/

/*
 *  C L A S S   X L O G S T R E A M T E X T A R E A
 */

/*
 *  Component which reads a stream of text and append it to its own text
 *  content.
 */

public class XLogStreamTextArea extends JTextArea
{
	/* === PUBLIC API ========================================================= */

	public static interface ILogListener
	{
		public void logEvent(XLogStreamTextArea area);
	}

	/* === API end =============================================================*/

	/* Constants */

	/*
	 *  Timer used to read the data of the streams as well as evoke the
	 *  notification to listeners.
	 */
	private static Timer sTimer = new Timer("Timer for XLogStreamTextArea",
			true);

	/* /////////////////////////////////////////// */

	/*
	 *  The internal reading task
	 */
	private XUpdateTask mUpdateTask = null;

	private LinkedList<ILogListener> mListeners = new LinkedList<ILogListener>();

	/* /////////////////////////////////////////// */

	/* C O N S T R U C T O R S *************************************************/

	public XLogStreamTextArea()
	{
		super();
	}

	public XLogStreamTextArea(String text)
	{
		super(text);
	}

	public XLogStreamTextArea(int rows, int columns)
	{
		super(rows, columns);
	}

	public XLogStreamTextArea(String text, int rows, int columns)
	{
		super(text, rows, columns);
	}

	/* /////////////////////////////////////////// */

	/* Start/Stop */

	public void startLogging(InputStream is)
	{
		stopLogging();

		mUpdateTask = new XUpdateTask(is);

		// Every text area shares one daemon timer thread. Each task first runs at once and then
		// every 40 ms.
		sTimer.schedule(mUpdateTask, /* Delay */ 0, /* Period */ 40);
	}

	public void stopLogging()
	{
		if (null == mUpdateTask)
			return;

		/* Cancel a running timer task */

		mUpdateTask.cancel();
		// Purge drops the cancelled task from the shared timer's queue.
		sTimer.purge();

		// Blocks until any read in progress ends, then appends what is left and closes the stream.
		mUpdateTask.finish();

		mUpdateTask = null;
	}

	/* /////////////////////////////////////////// */

	private void sendLogNotifications()
	{
		// Listeners run on the timer thread while this lock is held. Adding or removing listeners
		// from inside logEvent would change the list during this iteration.
		synchronized (this.mListeners)
		{
			Iterator<ILogListener> iter = mListeners.iterator();

			while (iter.hasNext())
				iter.next().logEvent(XLogStreamTextArea.this);
		}
	}

	/* ///////////////////////////////////////// */

	public void addListener(ILogListener l)
	{
		synchronized (this.mListeners)
		{
			// A listener added twice is kept once, so it is notified once per batch.
			if (false == this.mListeners.contains(l))
				this.mListeners.add(l);
		}
	}

	public boolean removeListener(ILogListener l)
	{
		boolean removed = false;

		synchronized (this.mListeners)
		{
			removed = this.mListeners.remove(l);
		}

		return removed;
	}

	public void removeAllListeners()
	{
		synchronized (this.mListeners)
		{
			this.mListeners.clear();
		}
	}

	/* Inner classes ***********************************************************/

	private class XUpdateTask extends TimerTask
	{
		static final String NEWLINE = "\n";

		BufferedInputStream mBIS;
		InputStreamReader mISR;
		BufferedReader mBR;

		volatile boolean mBlocked;
		// The last read ended with '\r' / the last text appended does not end its line.
		boolean mCR, mOpen;

		/* C O N S T R U C T O R S *********************************************/

		XUpdateTask(InputStream is)
		{
			mBIS = new BufferedInputStream(is);
			mISR = new InputStreamReader(mBIS);
			mBR = new BufferedReader(mISR);
		}

		/* /////////////////////////////////////////// */

		synchronized boolean aquire()
		{
			if (mBlocked)
				return false;

			mBlocked = true;

			return true;
		}

		synchronized void release()
		{
			mBlocked = false;
		}

		/* /////////////////////////////////////////// */

		public void run()
		{
			// Keeps run and finish from reading at the same time. A tick that finds the flag taken
			// is simply skipped.
			if (false == aquire())
				return;

			print();

			release();
		}

		void print()
		{
			boolean printed = false;

			try
			{
				char[] buf = new char[1024];
				int n;
				// ready() keeps the shared timer thread from blocking when nothing is buffered.
				// The loop also ends at end of stream.
				while (mBR.ready() && -1 != (n = mBR.read(buf)))
				{
					printed = true;
					String s = new String(buf, 0, n);
					// The '\n' of a "\r\n" split between two reads: its '\r' already ended the line.
					if (mCR && s.startsWith(NEWLINE))
						s = s.substring(1);
					mCR = s.endsWith("\r");
					// Line ends as readLine knows them: "\r\n", '\n' and '\r'.
					s = s.replace("\r\n", NEWLINE).replace('\r', '\n');
					mOpen = s.length() > 0 ? !s.endsWith(NEWLINE) : mOpen;
					XLogStreamTextArea.this.append(s);
				}
			} catch (IOException ioEx)
			{
				// Ignore read errors
			}

			// Listeners hear only about batches that appended at least one line.
			if (printed)
				sendLogNotifications();
		}

		void finish()
		{
			// Polls every 20 ms until a running print finishes. Interrupts do not end the wait.
			while (false == aquire())
				try
				{
					Thread.sleep(20);
				} catch (InterruptedException e)
				{
					// Do nothing
				}

			print(); // Flush Remnants
			if (mOpen) // A last line without its line end is ended, as readLine did.
				XLogStreamTextArea.this.append(NEWLINE);

			release();

			try
			{
				mBR.close();
				mISR.close();
				mBIS.close();
			} catch (IOException ioEx)
			{
				// Do nothing
			}
		}
	}

	/* *************************************************************************/
}
