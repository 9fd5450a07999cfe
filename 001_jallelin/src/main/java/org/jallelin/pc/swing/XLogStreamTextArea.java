package org.jallelin.pc.swing;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.LinkedList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JTextArea;

/**
 * Text area showing the contents of stream. 
 * (e.g. logging of a sub process etc.) 
 * To connect the text area to the given stream
 * simply use method startLogging().
 * To stop logging call the stopLogging() command. 
 * 
 */
public class XLogStreamTextArea extends JTextArea {
	/**
	 * One daemon timer thread polls all instances, so a slow filter or listener delays every area.
	 */
	private static Timer sTimer = new Timer("Timer for XLogStreamTextArea", true);
	private XUpdateTask mUpdateTask = null;
	private ILogFilter mFilter = null;
	private LinkedList<ILogListener> mListeners = new LinkedList<ILogListener>(); 
	
	
	
	public interface ILogFilter {
		boolean blockLine(XLogStreamTextArea sender, String line);
	}
	
	public interface ILogListener {
		void logEvent(XLogStreamTextArea sender);
	}
	
	
	
	public XLogStreamTextArea() {
		super();
	}

	public XLogStreamTextArea(String text) {
		super(text);
	}

	public XLogStreamTextArea(int rows, int columns) {
		super(rows, columns);
	}

	public XLogStreamTextArea(String text, int rows, int columns) {
		super(text, rows, columns);
	}	
	
	/**
	 * Start redirecting the given stream to the text area
	 * 
	 * @param stream Stream containing characters / lines to print
	 */
	public void startLogging(InputStream stream) {
		// Only one stream per area. The previous one is drained and closed first.
		stopLogging();
		mUpdateTask = new XUpdateTask(stream);
		// Polls the stream every 40 ms, starting at once.
		sTimer.schedule(mUpdateTask, 0, 40);
	}
	
	/**
	 * Stop redirecting the stream to the text area
	 */
	public void stopLogging() {
		if( null == mUpdateTask )
			return;
		
		mUpdateTask.cancel();
		// Removes the cancelled task from the timer queue.
		sTimer.purge();
		// Waits for a print in progress, prints the lines still ready, then closes the stream.
		mUpdateTask.finish();
		mUpdateTask = null;
	}

	/**
	 * Sets a filter used to block certain lines of the redirected stream
	 * from the printed content
	 * 
	 * @param filter filter deciding which lines are blocked, or null for none
	 */
	public void setFilter( ILogFilter filter) {
		// Set under the listener lock so that a print pass never sees the filter change halfway.
		synchronized (mListeners) {
			mFilter = filter;
		}
	}

	/**
	 * Adds an implementation of ILogListener to the
	 * registered listeners of this class
	 * 
	 * @param listener listener to add
	 */
	public void addListener( ILogListener listener ) {
		synchronized (mListeners) {
			// Duplicates are ignored, so each listener is called once per pass.
			if( false == mListeners.contains(listener) )
				mListeners.add(listener);
		}
	}
	
	/**
	 * Removes the given implementation
	 * from the registered listeners of this class
	 * 
	 * @param listener listener to remove
	 * @return true if the listener was registered
	 */
	public boolean removeListener( ILogListener listener ) {
		synchronized (mListeners) {
			return mListeners.remove(listener);
		}
	}

	/**
	 * Removes all registered listeners
	 */
	public void removeAllListeners( ) {
		synchronized (mListeners) {
			mListeners.clear();
		}
	}

	

	private class XUpdateTask extends TimerTask {
		static final String NEWLINE = "\n";
		BufferedInputStream mBIS;
		InputStreamReader mISR;
		BufferedReader mBR;
		AtomicBoolean mBlocked = new AtomicBoolean(false);
		// Characters of the current line read so far, kept until its line end arrives.
		StringBuilder mLine = new StringBuilder();
		// The last character read was a '\r', so a '\n' right after it ends no further line.
		boolean mCR = false;
		
		
		XUpdateTask( InputStream stream ) {
			mBIS = new BufferedInputStream(stream); 
			mISR = new InputStreamReader(mBIS);
			mBR = new BufferedReader(mISR);
		}
		
		/**
		 * Guard so that run() and finish() never print at the same time. Returns false while the
		 * other one holds it.
		 */
		boolean aquire() {
			return mBlocked.compareAndSet(false, true);
		}
		
		void release()
		{
			mBlocked.set(false);
		}
		
		@Override
		public void run() {
			if( false == aquire() )
				return;
	
			print();
			release();
		}
		
		void print() {
			synchronized (mListeners) {
				boolean hasNewLines = false;
				try {
					// Stops at end of stream or when no input is ready, so a pass returns instead
					// of waiting for more data.
					for(int c; mBR.ready() && -1 != (c=mBR.read());) {
						// Line ends as readLine knows them: "\r\n", '\n' and '\r'.
						boolean lf = '\n' == c, afterCR = mCR;
						mCR = '\r' == c;
						if( !lf && !mCR ) {
							mLine.append((char)c);
							continue;
						}
						if( lf && afterCR )
							continue;
						String line = mLine.toString();
						mLine.setLength(0);
						if( null != mFilter && mFilter.blockLine(XLogStreamTextArea.this, line) )
							continue;
						hasNewLines = true;
						XLogStreamTextArea.this.append( line+NEWLINE );
					}
				} catch (IOException ignore) {}
				
				// Listeners are called at most once per pass, and only if at least one line got
				// past the filter.
				if( hasNewLines ) {
					for( ILogListener l : mListeners )
						l.logEvent(XLogStreamTextArea.this);
				}
			}
		}
		
		void finish() {
			// Retries every 20 ms until a running print has released the guard.
			while( false == aquire() ) {
				try {
					Thread.sleep(20);
				} catch (InterruptedException ignore) {}
			}
			
			print();
			// A last line without a line end is printed once the stream is finished.
			if( mLine.length() > 0 )
				XLogStreamTextArea.this.append( mLine+NEWLINE );
			release();
			try {
				mBR.close();
				mISR.close();
				mBIS.close();
			} catch (IOException ignore) {}
		}

	};
}
