package org.jallelin.robot.util;

/**
 * FIFO of copies kept in a ring. The ring grows whenever the writer would reach the element last
 * handed to the reader, and it never shrinks.
 */
public class TPipe<T extends TICloneable<T>> 
{
	private volatile Link<T> mRead;
	private volatile Link<T> mReady;
	private volatile Link<T> mWrite;
	
	/**
	 * Number of elements in the ring. It starts at one and only increases.
	 */
	private volatile int mCapacity = 1;
	
	public TPipe(T instance)
	{
		mWrite	= new Link<T>(instance.getClone());	
		mReady	= mWrite;
		// Read, ready and write all start on one self-linked element, so the pipe starts empty.
		mRead	= mWrite;
	}
	
	public int getCapacity()
	{
		return mCapacity;
	}
	
	public int getSize()
	{
		// Positions count committed elements. For example, three commits and one read give 3 - 1 =
		// 2 unread.
		return mReady.mPosition - mRead.mPosition;
	}
	
	public int getPosition()
	{
		return mRead.mPosition;
	}
	
	/**
	 * Returns true if there are objects available for reading,
	 * else returns false.
	 * @return true if there are objects available for reading, false otherwise.
	 */
	public boolean hasNext()
	{
		return mRead != mReady;
	}
	
	/**
	 * Gets the oldest object from 'read-buffer' which is not read yet.
	 * If there is nothing left to read, null is returned. 
	 * @return Next object to read from buffer or null.
	 */
	public T read()
	{
		if(mRead == mReady)
			return null;
		else
		{
			// mRead stays on the element just returned, so the writer never reuses it while the
			// reader may still hold it.
			mRead = mRead.mNext;
			return mRead.mData;
		}
	}
	
	/**
	 * Write to pipe buffer. 
	 * <br> Use getWriteObject() and commitWriteObject() for more efficient construction. 
	 * <br>The data of the given object are copied into a buffer element,
	 * <br>which is then available as 'read object'. 
	 * <br>NOTE: Returned object is NOT THE PASSED Object!
	 * @return the buffer element now available for reading.
	 */
	public T write(T obj)
	{
		// mWrite differs from mReady only while a getWriteObject() result is uncommitted.
		if(mWrite == mReady)
		{
			getNextWriteElement(obj);
		}
		else
		{
			// an uncommitted write object exists: overwrite it.
			mWrite.mData.copyDataFrom(obj);
		}
		// make it available for reading
		mReady = mWrite;
		return mReady.mData;
	}
	
	/**
	 * 'Write' task needs three steps:
	 * 1. retrieve write object: this
	 * 2. modify write object
	 * 3. commit write object via commitWriteObject.
	 * @return instance for writing
	 */
	public T getWriteObject()
	{
		if(mWrite == mReady)
		{
			// get next write object, initialized with the latest ready data
			getNextWriteElement(mReady.mData);
		}
		// is Modifiable now
		return mWrite.mData;
	}
	
	/**
	 * Commits the object retrieved by getWriteObject(), 
	 * making it available for reading.
	 *
	 * @return committed object
	 * or null if there is no uncommitted write object.
	 */
	public T commitWriteObject()
	{
		if(mWrite == mReady)
			return null;
		else
		{
			// basically set write pointer <-> latest modified object.
			mReady = mWrite;			
			return mReady.mData;
		}
	}

	private class Link<T>
	{
		private final T mData;
		private Link<T> mNext = this;
		private int mPosition = 0;
		
		private Link(T data)
		{
			mData = data;
		}
	}
	
	/**
	 * Internal use only: moves the write pointer to the next free element,
	 * extending the chain if necessary, and copies the data of obj into it.
	 * @param obj
	 */
	private void getNextWriteElement(T obj)
	{
		// extend existing chain
		if(mReady.mNext == mRead)
		{
			// pipe too small. get new pipe element
			mWrite = new Link<T>(obj.getClone());
			// The new element points to mRead, so it sits between the ready and the read element
			// and the unread order is kept.
			mWrite.mNext = mReady.mNext;
			
			// link new element into the chain
			mReady.mNext = mWrite;
			// increment capacity
			mCapacity++;
		}
		else
		{
			// Reuses the next element, which has already been read and is not the one held by the
			// reader.
			mWrite = mReady.mNext;
			mWrite.mData.copyDataFrom(obj);
		}
		// set position of write element
		mWrite.mPosition = mReady.mPosition + 1;
	}
}
