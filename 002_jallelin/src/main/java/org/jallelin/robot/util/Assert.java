/*
 * Tolerance-based equality checks for int, float and double; they use Java assert, so they only
 * fail, with the message, when assertions are enabled.
 */
package org.jallelin.robot.util;

public class Assert {

    public static void assertEquals(String message, int expected, int actual, int range) {
	// A negative range works like a positive one: expected 10, actual 7, range -3 passes.
	assert Math.abs(expected - actual) <= Math.abs(range) : message;
    }

    public static void assertEquals(String message, float expected,
	    float actual, float range) {
	assert Math.abs(expected - actual) <= Math.abs(range) : message;
    }

    public static void assertEquals(String message, double expected,
	    double actual, double range) {
	assert Math.abs(expected - actual) <= Math.abs(range) : message;
    }

}
