/*
 * Counts references to a wrapped object, so a subclass acquires it when the count leaves zero and
 * releases it when the count returns to zero; a null object skips both calls.
 */
package org.jallelin.robot.util;

public abstract class TResource<T>
{
	protected T mResource;
	private volatile int mRefCount = 0;
	
	public TResource(T obj)
	{
		mResource 	= obj;
	}
	
	public T get()
	{
		return mResource;
	}
	
	public abstract void acquire();
	
	public abstract void release();
	
	public void addRef()
	{
		// The post-increment compares the old value, so only the step from 0 to 1 calls acquire.
		if(0 == mRefCount++)
		{
			if(null != mResource)
			{
				acquire();
			}
		}
	}
	
	public void removeRef()
	{
		if(--mRefCount == 0)
		{
			if(null != mResource)
			{
				release();
			}
		}
	}
	
	public int getRefCount()
	{
		return mRefCount;
	}
}
