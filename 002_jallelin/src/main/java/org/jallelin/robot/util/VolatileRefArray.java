/*
 * Fixed-size array of VolatileRef holders, so each slot is read and written through its own
 * volatile field.
 */
package org.jallelin.robot.util;

public final class VolatileRefArray<T>
{
    private volatile Object []      mRefArray;

    public VolatileRefArray(int size, T... vals)
    {
        VolatileRef<T> [] refArray = new VolatileRef[size];
        for(int i = 0; i < refArray.length; i++)
        {
            // Every slot gets a holder. Values beyond size are ignored, and slots past vals.length
            // hold null; for example, size 3 with one value gives value, null, null.
            refArray[i] = vals.length > i ? new VolatileRef<T>(vals[i]) : new VolatileRef<T>();
        }
        mRefArray = refArray;
    }

    public VolatileRef<T> getRef(int idx)
    {
        //noinspection unchecked
        return (VolatileRef<T>)mRefArray[idx];
    }

    public T get(int idx)
    {
        //noinspection unchecked
        return ((VolatileRef<T>)mRefArray[idx]).get();
    }

    public void set(int idx, T val)
    {
        //noinspection unchecked
        ((VolatileRef<T>)mRefArray[idx]).set(val);
    }
}
