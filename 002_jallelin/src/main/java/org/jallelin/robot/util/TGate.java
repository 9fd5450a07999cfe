package org.jallelin.robot.util;

/**
 * Passes the latest written state from a writer to a reader through a ring of three elements: one
 * the reader holds, one last written, one being filled. A writer always finds an element that is
 * neither of the other two.
 */
public class TGate<T extends TICloneable<T>> 
{
	//-----------------------------------------------------------------------------------------
	//	private data members
	//-----------------------------------------------------------------------------------------
	private volatile Link<T> mRead;
	private volatile Link<T> mWrite;

	private volatile Link<T> mWorking;
	
	//-----------------------------------------------------------------------------------------
	//	public implementation
	//-----------------------------------------------------------------------------------------	
	/**
	 * @param readWriteInstance - state for read and write data.
	 * The internal instances are created by calling its getClone() method.
	 */
	public TGate(T readWriteInstance)
	{
		mRead 		= new Link<T>(readWriteInstance.getClone());
		mWrite 		= new Link<T>(readWriteInstance.getClone());
		mWorking	= new Link<T>(readWriteInstance.getClone());
		
		mRead.mNext 	= mWrite;
		mWrite.mNext 	= mWorking;
		mWorking.mNext 	= mRead;
		
		// Read and write start on the same element, so isModified() is false and read() returns
		// null until the first write.
		mRead = mWrite;
		
	}
	/**
	 * @return true if gate is modified, else false
	 */
	public boolean isModified()
	{
		// True once a write or commit has happened since the last read().
		return mRead != mWrite;
	}
	
	/**
	 * Get the latest read object. If no data are available, null is returned
	 * @return read object or null
	 */
	public T read()
	{
		if(mRead == mWrite)
			return null;
		else
		{
			// Repeats if a write is published between the check and the assignment, so the reader
			// ends on the newest element.
			while(mRead != mWrite)
			{
				mRead = mWrite;				
			}
			return mRead.mData;
		}
	}
	
	/**
	 * Write to gate buffer.
	 * @param writeObject - object to write to buffer
	 * @return write object
	 */
	public T write( T writeObject)
	{
		// With three elements, and read and write taking at most two of them, this loop finds a
		// free one within two steps.
		while(mWorking == mWrite || mWorking == mRead)
		{
			mWorking = mWorking.mNext;
		}
		mWorking.mData.copyDataFrom(writeObject);
		// Assigned only after the copy is complete, so a reader never sees a half-filled element.
		mWrite = mWorking;
		// return pointer to returned object
		return mWrite.mData ;
	}
	
	/**
	 * Get Writer-Object (modifiable object).
	 * Close write phase with commitWriteObject (below)
	 * 
	 * <br><br> example usage:
	 * <br> T obj = gate.getWriteObject();
	 * <br> ... modify obj
	 * <br> gate.commitWriteObject();
	 * 
	 * <br><br> It is recommended to call getWriteObject() etc. from ONE THREAD only 
	 * unless you know what you are doing.
	 * 
	 * @return Object to modify.
	 * <br> Repeated calls before commitWriteObject() (or write(T obj)) return the same instance.
	 */
	public T getWriteObject()
	{
		if(mWorking != mWrite)
			return mWorking.mData;
		else
		{
			// find free object, i.e. neither the read nor the write object
			while(true)
			{
				mWorking = mWorking.mNext;
				if(mWorking != mWrite && mWorking != mRead)
					break;
			}
			// The new working element starts as a copy of the latest written state, so callers
			// modify from the current state.
			mWorking.mData.copyDataFrom(mWrite.mData);
			// return pointer to free object
			return mWorking.mData;
		}
	}
	/**
	 * Commit write object to buffer.
	 * Object updated from getWriteObject() before is now available via read().
	 * 
	 * @return The committed object, 
	 * 			or null if there is no uncommitted write object.
	 */
	public T commitWriteObject()
	{
		if(mWorking == mWrite)
			return null;
		else
		{
			// basically set write pointer <-> latest modified object.
			mWrite = mWorking;
			return mWrite.mData;
		}
	}
	
	//-----------------------------------------------------------------------------------------
	//	private-code
	//-----------------------------------------------------------------------------------------
	
	private class Link<T>
	{
		private final T mData;
		private Link<T> mNext = null;

		@SuppressWarnings("unused")
		private Link(T data)
		{
			mData = data;
		}
	}

}
