package org.jallelin.robot.util;

/**
 * Fixed-size array of volatile references.
 */
public final class TVolatileRefArray<T> 
{
	private volatile Object[] mRefArray;

	@SuppressWarnings("unchecked")
	public TVolatileRefArray(int size, T... init)
	{
		Object[] array	= new Object[size];
		for(int i=0; i < size; i++)
		{
			// Slots without an init value hold null. Init values beyond size are ignored.
			array[i] = init.length > i ? new TVolatileRef<T>(init[i]) : new TVolatileRef<T>();
		}
		// The array is published through the volatile field only after every slot is filled.
		mRefArray = array;
	}
	
	/**
	 * return a reference to the shared ref
	 */
	@SuppressWarnings("unchecked")
	public TVolatileRef<T> getRef(int index)
	{
		// Returns the shared holder, so a set through it is seen by get(index), and the reverse.
		return (TVolatileRef<T>)mRefArray[index];
	}
	
	/**
	 * returns the current value of the volatile ref
	 */
	@SuppressWarnings("unchecked")
	public T get(int index)
	{
		return ((TVolatileRef<T>)mRefArray[index]).get();
	}
	
	/**
	 * volatile set
	 */
	@SuppressWarnings("unchecked")
	public void set(int index, T element)
	{
		((TVolatileRef<T>)mRefArray[index]).set(element);
	}
}
