package org.jallelin.robot.sim;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import javax.swing.JFileChooser;

import org.jallelin.robot.defs.IConsoleAdapter;

/**
 * Singleton that copies console output to a file the user picks; all output is dropped until open
 * succeeds.
 */
public class XConsole implements IConsoleAdapter {

	private static final XConsole sConsole = new XConsole();

	private FileWriter fw = null;

	static XConsole getConsole() {
		return ( sConsole );
	}

	private XConsole() {
	}

	/**
	 * open lets the user choose a file that receives the console output.
	 * 
	 * @see org.jallelin.robot.defs.IConsoleAdapter#open()
	 */
	@Override
	public synchronized void open() {
		if ( null != fw )
			return;
		JFileChooser lfc = new JFileChooser();
		// 0 is JFileChooser.APPROVE_OPTION; cancelling leaves the console closed.
		if ( 0 == lfc.showSaveDialog( null ) )
			try {
				File lf = lfc.getSelectedFile();
				fw = new FileWriter( lf );
			}
			catch ( IOException lioe ) {
				fw = null;
			}
	}

	/**
	 * close closes the console.
	 * 
	 * @see org.jallelin.robot.defs.IConsoleAdapter#close()
	 */
	@Override
	public synchronized void close() {
		if ( null == fw )
			return;
		try {
			try {
				fw.flush();
			}
			finally {
				fw.close();
			}
			fw = null;
		}
		catch ( IOException lioe ) {
			// The writer is dropped even when flush or close fails, so a later open can choose a
			// new file.
			fw = null;
		}
	}

	/**
	 * print writes Text without a trailing line feed.
	 * 
	 * @param istr
	 *            is the string to write
	 * @see org.jallelin.robot.defs.IConsoleAdapter#print(java.lang.String)
	 */
	@Override
	public synchronized void print( String istr ) {
		if ( null == fw )
			return;
		try {
			// Write errors are ignored and that text is lost.
			fw.write( istr );
		}
		catch ( IOException lioe ) {
		}
	}

	/**
	 * println writes String and terminates the record by adding a linefeed.
	 * 
	 * @param istr
	 *            is the String to write.
	 * @see org.jallelin.robot.defs.IConsoleAdapter#println(java.lang.String)
	 */
	@Override
	public synchronized void println( String istr ) {
		if ( null == fw )
			return;
		try {
			fw.write( istr );
			// Always a single '\n', whatever the platform.
			fw.write( '\n' );
		}
		catch ( IOException lioe ) {
		}
	}
}
