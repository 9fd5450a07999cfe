/*
 * Checks that value lies within the absolute precision of ref; 10 against 12 passes with precision
 * 2 or -2. It only fires with assertions enabled, throwing AssertionError with the message.
 */
package org.jallelin.pc.util;

public class Assert {
	public static void assertEquals( String message, int value, int ref, int precision ) {
		boolean isEqual = Math.abs(value-ref) <= Math.abs(precision);
		assert isEqual : message;
	}
	
	public static void assertEquals( String message, float value, float ref, float precision ) {
		boolean isEqual = Math.abs(value-ref) <= Math.abs(precision);
		assert isEqual : message;
	}
	
	public static void assertEquals( String message, double value, double ref, double precision ) {
		boolean isEqual = Math.abs(value-ref) <= Math.abs(precision);
		assert isEqual : message;
	}
}
