/*
 * Wraps one volatile reference, so a value set by one thread is seen by later gets in other
 * threads.
 */
package org.jallelin.robot.util;

public class TVolatileRef<T>
{
	private volatile T mRef;
	
	public TVolatileRef()
	{
		mRef = null;
	}
	
	public TVolatileRef(final T ref)
	{
		mRef = ref;
	}
	
	public T get()
	{
		return mRef;
	}
	
	public void set(final T ref)
	{
		mRef = ref;
	}
}
