/*
 * Provides one shared adapter that forwards console open, close and text output to the leJOS
 * remote console, holding the instance's lock around each call so calls from different threads run
 * one at a time.
 */
package org.jallelin.robot.nxt;

import lejos.nxt.comm.RConsole;

import org.jallelin.robot.defs.IConsoleAdapter;

public class AConsole implements IConsoleAdapter {
	
	private static final IConsoleAdapter sConsoleAdapter = new AConsole();
	
	static IConsoleAdapter getAdapter() {
		return sConsoleAdapter;
	}
	
	private AConsole() {
		// Empty
	}

	@Override
	public void open() {
		synchronized (this) {
			RConsole.open();
		}
	}

	@Override
	public void close() {
		synchronized (this) {
			RConsole.close();
		}
	}

	@Override
	public void print(final String string) {
		synchronized (this) {
			RConsole.print(string);
		}
	}

	@Override
	public void println(final String string) {
		synchronized (this) {
			RConsole.println(string);
		}
	}
}
