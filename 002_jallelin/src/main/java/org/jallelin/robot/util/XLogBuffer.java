package org.jallelin.robot.util;

/**
 * Thread safe internal buffering of log data.
 */
public class XLogBuffer
{
	private static StringBuilder sSB = new StringBuilder();
	
	/**
	 * Guards sSB. getMonitor() exposes it so callers can group several calls without text from
	 * other threads in between.
	 */
	private static Object 		 sMonitor = new Object();
	
	private static volatile boolean sEnabled = false;
	
	/**
	 * Turns buffering of text into internal buffer on or off.
	 */
	public static void enableLogging(boolean enabled)
	{
		sEnabled = enabled;
	}
	
	public static boolean isEnabled()
	{
		return sEnabled;
	}
	
	public static Object getMonitor()
	{
		return sMonitor;
	}
	
	/**
	 * thread safe append of text to the internal buffer, if logging is enabled
	 */
	public static void print(String text)
	{
		// Checked outside the lock: text printed while disabled is dropped, and flush() still
		// works.
		if(sEnabled)
		{
			synchronized(sMonitor)
			{
				sSB.append(text);
			}
		}
	}
	
	/**
	 * thread safe append of text and a line break to the internal buffer, if logging is enabled
	 */
	public static void println(String text)
	{
		if(sEnabled)
		{
			synchronized(sMonitor)
			{
				sSB.append(text);
				sSB.append('\n');
			}
		}
	}
	
	/**
	 * Clears log data and returns it.
	 * @return Log data.
	 */
	public static String flush()
	{
		synchronized(sMonitor)
		{
			// Reading and clearing under one lock keeps text appended between the two steps from
			// being lost.
			String buffer = sSB.toString();
			sSB.setLength(0);
			return buffer;
		}
	}
}
