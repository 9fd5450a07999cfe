/*
 * Wraps a value with a reference count: the first addRef on a non-null value calls acquire, and
 * the removeRef that brings the count back to zero calls release.
 */
package org.jallelin.robot.util;

public abstract class Resource<T>
{
    protected T     mResource;
    private volatile int     mRefCount = 0;

    public abstract void acquire();
    public abstract void release();

    public Resource(T value)
    {
        mResource = value;
    }

    public T get()
    {
        return mResource;
    }

    public void addRef()
    {
        // Only the 0 to 1 step calls acquire; later calls only raise the count.
        if ((0 == mRefCount++) && (null != mResource))
        {
            acquire();
        }
    }

    public void removeRef()
    {
        if ((--mRefCount == 0) && (null != mResource))
        {
            release();
        }
    }

    public int getRefCount()
    {
        return mRefCount;
    }
}
