/*
 * Maps a file of the given size into memory so processes opening the same name share the same
 * bytes. On Windows, detected by a backslash file separator, the file is name plus ".shm" in the
 * temp directory; elsewhere it is /dev/shm/name. The master process marks the file for deletion at
 * JVM exit. The file is opened read-write and mapped from offset zero, and read and write load and
 * force the mapped buffer.
 */
package org.jallelin.pc.util;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

public class XSharedMemory {

	private final static boolean WINDOWS = '\\' == File.separatorChar;
	final private boolean mMaster;
	private BMemoryRepresentation mMemory;
	
	
	public XSharedMemory(String name, int size, boolean master) {
		mMaster = master;
		mMemory = WINDOWS ? 
				new XMappedFile( new File(System.getProperty("java.io.tmpdir"), name + ".shm"), size ): 
				new XMappedFile( "/dev/shm/"+name, size );
	}
	
	ByteBuffer getBuffer() {
		return mMemory.getBuffer();
	}
	
	void read() {
		mMemory.read();
	}
	
	void write(){
		mMemory.write();
	}
	
	
	abstract class BMemoryRepresentation {
		abstract void shutdown() throws Throwable;
		abstract ByteBuffer getBuffer();
		abstract void read();
		abstract void write();
		
		@Override
		protected void finalize() throws Throwable {
			shutdown();
			super.finalize();
		}
	}
	
	private class XMappedFile extends BMemoryRepresentation {

		private RandomAccessFile mFile;
		private FileChannel mFileChannel;
		private MappedByteBuffer mMappedBuffer;
		
		XMappedFile( String path, int size ) {
			try {
				File file = new File(path);
				if( mMaster )
					file.deleteOnExit(); 
				
				mFile = new RandomAccessFile(file, "rw");
				mFileChannel = mFile.getChannel();
				// Mapping past the end of a shorter file enlarges it to size bytes.
				mMappedBuffer = mFileChannel.map(FileChannel.MapMode.READ_WRITE, 0, size);
				mMappedBuffer.limit(size);
				// The mapping stays valid after the file and its channel are closed.
				mFile.close();
			}
			catch(SecurityException | IOException e) {
				throw new IllegalStateException( "XSharedMemory: " + e.getMessage(), e );
			}
		}

		XMappedFile( File file, int size ) {
			try {
				if( mMaster )
					file.deleteOnExit(); 
				
				mFile = new RandomAccessFile(file, "rw");
				mFileChannel = mFile.getChannel();
				mMappedBuffer = mFileChannel.map(FileChannel.MapMode.READ_WRITE, 0, size);
				mMappedBuffer.limit(size);
				mFile.close();
			}
			catch(SecurityException | IOException e) {
				throw new IllegalStateException( "XSharedMemory: " + e.getMessage(), e );
			}
		}
		
		@Override
		ByteBuffer getBuffer() { 
			return mMappedBuffer;
		}

		@Override
		void read() {
			// load asks the system to bring the mapped pages into physical memory; force in
			// write() writes changes of the mapping back to the file.
			mMappedBuffer.load();
		}

		@Override
		void write() {
			mMappedBuffer.force();
		}

		@Override
		void shutdown() throws Throwable {
			// Runs from finalize when the object is collected; close failures are ignored.
			if( null != mFileChannel ) {
				try { mFileChannel.close(); } catch( IOException e ) {}
			}
			if( null != mFile ) {
				try { mFile.close(); } catch( IOException e ) {}
			}
		}
	}
}
