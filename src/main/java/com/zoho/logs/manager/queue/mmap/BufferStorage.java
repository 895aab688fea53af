/*
 * Gives threads shared access to one memory-mapped buffer. Each thread reads and writes through
 * its own duplicate, which shares the bytes but keeps its own position and limit. Relative reads
 * and writes on different threads therefore do not move each other's cursor. flush and close act
 * on the source mapping: force writes every thread's changes to the file, and close releases the
 * mapping through the reflective Cleaner.
 */
package com.zoho.logs.manager.queue.mmap;

import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.MappedByteBuffer;
import java.util.logging.Level;
import java.util.logging.Logger;

public class BufferStorage implements BufferStreamStorage {
	private static final Logger LOGGER = Logger.getLogger(BufferStorage.class.getName());

	private ThreadLocalByteBuffer buffer;

	public BufferStorage(MappedByteBuffer buffer) {
		this.buffer = new ThreadLocalByteBuffer(buffer);
	}
	
	/**
	 * Moves only the calling thread's cursor; other threads keep their own.
	 */
	public void position(int position) {
		buffer.get().position(position);
	}

	@Override
	public void get(byte[] b, int startPosition, int endPosition) {
		// ByteBuffer.get reads the second argument as an offset into b and the third as a byte
		// count, starting at this thread's position.
		buffer.get().get(b, startPosition, endPosition);

	}

	@Override
	public void putInt(int value) {
		buffer.get().putInt(value);
	}

	@Override
	public void put(byte[] messageBytes) {
		buffer.get().put(messageBytes);
	}

	@Override
	public int getInt(int pos) {
		// Absolute get and put by index leave the thread's position unchanged.
		return buffer.get().getInt(pos);
	}

	public boolean isDirect() {
		return buffer.get().isDirect();
	}

	public void putInt(int pos, int val) {
		buffer.get().putInt(pos, val);
	}

	public void close() {
		Cleaner.clean(buffer.getSourceBuffer());
	}

	private static class Cleaner {

		private static final String JN_BYTE_BUFFER_CLEANER_CLEAN_METHOD = "clean";
		private static final String JN_DIRECT_BYTE_BUFFER_CLEANER_GET_METHOD = "cleaner";
		private static final String JN_DIRECT_BYTE_BUFFER_CLASS  = "java.nio.DirectByteBuffer";
		public static final boolean CLEAN_SUPPORTED ;
		private static final Method DIRECT_BUFFER_CLEANER;
		private static final Method DIRECT_BUFFER_CLEANER_CLEAN;
		
		static {
			Method cleanerMethod = null;
			Method cleanerCleanMethod = null;
			boolean supported;
			try {
				// Looks up the cleaner accessor on the JDK's direct buffer class and the clean
				// method on its return type. If any step fails, the failure is logged and clean
				// later does nothing.
				cleanerMethod = Class.forName(JN_DIRECT_BYTE_BUFFER_CLASS).getMethod(JN_DIRECT_BYTE_BUFFER_CLEANER_GET_METHOD);
				cleanerMethod.setAccessible(true);
				cleanerCleanMethod = cleanerMethod.getReturnType().getMethod(JN_BYTE_BUFFER_CLEANER_CLEAN_METHOD);
				cleanerCleanMethod.setAccessible(true);
				supported = true;
			} catch (final Exception e) {
				LOGGER.log(Level.SEVERE,"Exception in initializing Buffer Cleaner",e);
				supported = false;
			}
			CLEAN_SUPPORTED = supported;
			DIRECT_BUFFER_CLEANER = cleanerMethod;
			DIRECT_BUFFER_CLEANER_CLEAN = cleanerCleanMethod;
		}
		
		public static void clean(final ByteBuffer buffer) {
			if (null == buffer){
				return;
			}
			if(CLEAN_SUPPORTED && buffer.isDirect()) {
				try {
					final Object cleaner = DIRECT_BUFFER_CLEANER.invoke(buffer);
					DIRECT_BUFFER_CLEANER_CLEAN.invoke(cleaner);
				} catch (final Exception e) {
					LOGGER.log(Level.SEVERE,"Exception in cleaning bytebuffer",e);
				}
			}
		}
	
	
	}

	public Buffer getBuffer() {
		return buffer.getSourceBuffer();
	}

	@Override
	public void flush() {
		buffer.getSourceBuffer().force();
	}

	private static class ThreadLocalByteBuffer extends ThreadLocal<MappedByteBuffer> {
		private MappedByteBuffer src;

		public ThreadLocalByteBuffer(MappedByteBuffer src) {
			this.src = src;
		}

		public MappedByteBuffer getSourceBuffer(){
			return src;
		}

		@Override
		protected synchronized MappedByteBuffer initialValue() {
			// A thread's first get creates its duplicate from the shared source under this lock.
			final MappedByteBuffer dup = src.duplicate();
			return dup;
		}
	}

	@Override
	public void put(ByteBuffer buffer) throws IOException {
		this.buffer.get().put(buffer);
	}
}
