/*
 * Declares the cloning and copy-in operations that the generic buffers in this package use on
 * their element type.
 */
package org.jallelin.robot.util;

public interface TICloneable<T> 
{
	public abstract T getClone();
	public abstract void copyDataFrom(T obj);
}
