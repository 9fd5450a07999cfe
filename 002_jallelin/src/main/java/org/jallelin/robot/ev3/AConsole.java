/*
 * Singleton console gate that forwards text to standard output only while opened; it starts
 * closed, so anything printed before open() or after close() is dropped.
 */
package org.jallelin.robot.ev3;

import org.jallelin.robot.defs.IConsoleAdapter;

public class AConsole implements IConsoleAdapter {
	
	private final static IConsoleAdapter sConsoleAdapter = new AConsole();
	
	static IConsoleAdapter getAdapter() {
		return sConsoleAdapter;
	}
	
	private volatile boolean mIsOpen = false;
	
	private AConsole() {
	}

	@Override
	public void open() {
		synchronized(this) {
			mIsOpen = true;
		}
	}

	@Override
	public void close() {
		synchronized(this) {
			mIsOpen = false;
		}
	}

	@Override
	public void print(String msg) {
		// Holding the instance lock keeps a close() from landing between the open check and the
		// write.
		synchronized(this) {
			if (mIsOpen) {
				System.out.print(msg);
			}
		}
	}

	@Override
	public void println(String msg) {
		synchronized(this) {
			if (mIsOpen) {
				System.out.println(msg);
			}
		}
	}
}
