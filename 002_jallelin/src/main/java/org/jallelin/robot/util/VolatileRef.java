/*
 * Holds one reference in a volatile field, so a value set by one thread is seen by later reads
 * from another.
 */
package org.jallelin.robot.util;

public class VolatileRef<T>
{
    private volatile    T mRef;

    public VolatileRef()
    {
        mRef = null;
    }

    public VolatileRef(T ref)
    {
        mRef = ref;
    }

    public T get()
    {
        return mRef;
    }

    public void set(T val)
    {
        mRef = val;
    }

}
