/*
 * Exchanges a fixed set of int and float values between processes through a named shared memory
 * block. Each XInt, XFloat, XIntArray or XFloatArray registers its byte size on construction, so
 * creation order sets its position in the block. create() then sizes and maps the memory, and no
 * more elements may be added. write() serializes every element into a private value buffer and
 * copies it out framed by a write counter and hash; read() copies in until that frame is
 * consistent, then deserializes each element in the same order.
 */
package org.jallelin.pc.util;

import java.nio.ByteBuffer;
import java.util.ArrayList;

public class XSharedData {
	private final static int INTEGER_BYTES = 4;
	private final static int FLOAT_BYTES = 4; 
	
	private final String mName;
	private final boolean mMaster;
	
	private XSharedMemory mMemory = null;
	
	private ArrayList<BData> mDataElements = new ArrayList<BData> ();
	
	private ByteBuffer mMappedBuffer = null;
	private ByteBuffer mValueBuffer = null;
	
	/**
	 * Sum of the byte sizes of all registered elements, e.g. one XInt plus an XFloatArray of 3
	 * gives 4 + 12 = 16.
	 */
	private int mByteSize = 0;
	/**
	 * One-byte counter that wraps from 127 to -128; it is written at both ends of the block so a
	 * reader can tell a copy taken mid-write.
	 */
	private byte mWriteCnt = 0;
	private long mInconsistentReadCnt = 0;
	
	
	public XSharedData(String name, boolean master) {
		mName = name;
		mMaster = master;
	}
	
	private synchronized void add( BData data, int size ) {
		if( null != mMemory )
			throw new IllegalStateException( "XSharedData.add: Memory already has been instantiated. No data elements can be added." );
		
		mDataElements.add( data );
		mByteSize += size;
	}
	
	/**
	 * Call this function after you have created
	 * all your data objects (e.g. XInt, XFloatArray etc.) 
	 */
	public synchronized void create() {
		if( null != mMemory )
			throw new IllegalStateException( "XSharedData.create: Memory already has been instantiated." );
		
		// layout: write counter, values, hash, write counter
		mMemory = new XSharedMemory(mName, mByteSize + 2*Byte.BYTES + Integer.BYTES, mMaster);
		mMappedBuffer = mMemory.getBuffer();
		mValueBuffer = ByteBuffer.wrap(new byte[mByteSize]);
	}
	
	public synchronized void read() {
		if( null == mMemory )
			throw new IllegalStateException( "XSharedData.read: Memory has not been instantiated yet." );
		
		int hash = 0;
		// Retries without limit until both counters match and the hash of the copied values equals
		// the stored hash, counting each rejected copy.
		do {
			mMemory.read();
			mValueBuffer.rewind();
			mMappedBuffer.rewind();
			mWriteCnt = mMappedBuffer.get();
			mMappedBuffer.get(mValueBuffer.array(), 0, mByteSize);
			
			// ByteBuffer.hashCode covers only the bytes from position to limit, so the buffer must
			// be at position zero to hash all values the same way write() does.
			mValueBuffer.rewind();
			hash = mValueBuffer.hashCode();
			
			int hashCheck = mMappedBuffer.getInt();
			int writeCntCheck = mMappedBuffer.get();
			if( ( writeCntCheck != mWriteCnt || hashCheck != hash ) ) {
				++mInconsistentReadCnt;
				continue;
			}
			break;
		}while(true);
		
		mValueBuffer.rewind();
		// Elements consume the buffer in registration order, matching the order write() produced.
		for( BData d : mDataElements )
			d.get(mValueBuffer);
	}
	
	public synchronized void write() {
		if( null == mMemory )
			throw new IllegalStateException( "XSharedData.write: Memory has not been instantiated yet." );

		mValueBuffer.rewind();
		for( BData d : mDataElements )
			d.put(mValueBuffer);
		
		mValueBuffer.rewind();
		int hash = mValueBuffer.hashCode();
		
		mMappedBuffer.rewind();
		// The counter is incremented before writing, and the same value goes first and last so
		// both ends agree once the write is complete.
		mMappedBuffer.put(++mWriteCnt);
		mMappedBuffer.put(mValueBuffer);
		mMappedBuffer.putInt(hash);
		mMappedBuffer.put( mWriteCnt );

		mMemory.write();
	}
	
	public synchronized long getInconsistentReadCount() {
		return mInconsistentReadCnt;
	}
	
	
	public static abstract class BData {
		
		/**
		 * Registration happens in the constructor, so constructing an element after create()
		 * throws IllegalStateException.
		 */
		BData( XSharedData data, int byteSize ) {
			data.add(this, byteSize);
		}

		protected abstract void get( ByteBuffer buffer );
		protected abstract void put( ByteBuffer buffer );
	}
	
	
	public static class XInt extends BData {

		int mValue = 0;
		
		
		public XInt(XSharedData data) {
			super(data, INTEGER_BYTES);
		}

		public int get() {
			return mValue;
		}

		public void set(int value) {
			mValue = value;
		}

		@Override
		protected void get(ByteBuffer buffer) {
			mValue = buffer.getInt();
		}

		@Override
		protected void put(ByteBuffer buffer) {
			buffer.putInt(mValue);
		}
	}
	

	public static class XFloat extends BData {

		float mValue = 0;
		
		public XFloat(XSharedData data) {
			super(data, FLOAT_BYTES);
		}

		public float get() {
			return mValue;
		}

		public void set(float value) {
			mValue = value;
		}

		@Override
		protected void get(ByteBuffer buffer) {
			mValue = buffer.getFloat();
		}

		@Override
		protected void put(ByteBuffer buffer) {
			buffer.putFloat(mValue);
		}
	}

	public static class XIntArray extends BData {

		final private int[] mArray;
		
		public XIntArray(XSharedData data, int len) {
			super(data, INTEGER_BYTES * len);
			mArray = new int[len];
		}

		public int size() {
			return mArray.length;
		}
		
		public int get( int idx ) {
			return mArray[idx];
		}

		public void get( int[] array ) {
			for( int i = 0; i < mArray.length; ++i )
				array[i] = mArray[i];
		}

		/**
		 * Copies at most len elements, never more than this array holds, into array starting at
		 * offset.
		 */
		public void get( int[] array, int offset, int len ) {
			int k = offset;
			for( int i = 0; i < len && i < mArray.length; ++i, ++k )
				array[k] = mArray[i];
		}

		public void set( int idx, int value ) {
			mArray[idx] = value;
		}

		public void set( int[] array ) {
			for( int i = 0; i < mArray.length; ++i )
				mArray[i] = array[i];
		}

		@Override
		protected void get(ByteBuffer buffer) {
			for( int i = 0; i < mArray.length; ++i )
				mArray[i] = buffer.getInt();
		}

		@Override
		protected void put(ByteBuffer buffer) {
			for( int i = 0; i < mArray.length; ++i )
				buffer.putInt(mArray[i]);
		}
	}

	public static class XFloatArray extends BData {

		final private float[] mArray;
		
		public XFloatArray(XSharedData data, int len) {
			super(data, FLOAT_BYTES * len);
			mArray = new float[len];
		}

		public int size() {
			return mArray.length;
		}
		
		public float get( int idx ) {
			return mArray[idx];
		}

		public void get( float[] array ) {
			for( int i = 0; i < mArray.length; ++i )
				array[i] = mArray[i];
		}

		public void get( float[] array, int offset, int len ) {
			int k = offset;
			for( int i = 0; i < len && i < mArray.length; ++i, ++k )
				array[k] = mArray[i];
		}

		public void set( int idx, float value ) {
			mArray[idx] = value;
		}

		public void set( float[] array ) {
			for( int i = 0; i < mArray.length; ++i )
				mArray[i] = array[i];
		}

		@Override
		protected void get(ByteBuffer buffer) {
			for( int i = 0; i < mArray.length; ++i )
				mArray[i] = buffer.getFloat();
		}

		@Override
		protected void put(ByteBuffer buffer) {
			for( int i = 0; i < mArray.length; ++i )
				buffer.putFloat(mArray[i]);
		}
	}
}
