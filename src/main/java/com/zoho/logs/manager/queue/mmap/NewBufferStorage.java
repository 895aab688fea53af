/*
 * Implements BufferStreamStorage over one memory-mapped buffer and gives each thread its own
 * duplicate through ThreadLocalByteBuffer. Every duplicate shares content, but each thread keeps
 * its own position. Relative put, putInt and get move only the calling thread's position, while
 * getInt and putInt with an offset ignore it. flush and close act on the source mapping, so they
 * affect every thread's view.
 */
package com.zoho.logs.manager.queue.mmap;

import java.lang.reflect.Method;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.MappedByteBuffer;

public class NewBufferStorage implements BufferStreamStorage {
		private ThreadLocalByteBuffer buffer;
		public NewBufferStorage(MappedByteBuffer sourceBuffer) {
			buffer=new ThreadLocalByteBuffer(sourceBuffer);
		}
		@Override
		public void position(int position){
			buffer.get().position(position);
		}
		@Override
		public void get(byte[] b, int startPosition, int endPosition) {
			// Copies endPosition bytes into b starting at index startPosition, reading from this
			// thread's current position.
			buffer.get().get(b, startPosition, endPosition);
		}
		@Override
		public void putInt(int value){
			buffer.get().putInt(value);
		}
		@Override
		public void put(byte[] messgaeBytes){
			buffer.get().put(messgaeBytes);
		}
		@Override
		public void put(ByteBuffer messageBuffer){
			buffer.get().put(messageBuffer);
		}
		@Override
		public int getInt(int pos){
			return buffer.get().getInt(pos);
		}
		@Override
		public boolean isDirect(){
			return buffer.get().isDirect();
		}
		@Override
		public void putInt(int pos,int val){
			buffer.get().putInt(pos,val);
		}
		@Override
		public void close(){
			// After the mapping is released, no thread's duplicate may be read or written.
			Cleaner.clean(buffer.getSourceBuffer());
		}

	/**
	 * Looks up DirectByteBuffer.cleaner and sun.misc.Cleaner.clean once; if either lookup throws,
	 * CLEAN_SUPPORTED is false and clean does nothing.
	 */
	private static class Cleaner {

		public static final boolean CLEAN_SUPPORTED;
		private static final Method DIRECT_BUFFER_CLEANER;
		private static final Method DIRECT_BUFFER_CLEANER_CLEAN;

		static {
			Method directBufferCleanerX = null;
			Method directBufferCleanerCleanX = null;
			boolean v;
			try {
				directBufferCleanerX = Class.forName("java.nio.DirectByteBuffer").getMethod("cleaner");
				directBufferCleanerX.setAccessible(true);
				directBufferCleanerCleanX = Class.forName("sun.misc.Cleaner").getMethod("clean");
				directBufferCleanerCleanX.setAccessible(true);
				v = true;
			} catch (Exception e) {
				v = false;
			}
			CLEAN_SUPPORTED = v;
			DIRECT_BUFFER_CLEANER = directBufferCleanerX;
			DIRECT_BUFFER_CLEANER_CLEAN = directBufferCleanerCleanX;
		}

		public static void clean(ByteBuffer buffer) {
			if (buffer == null) {
				return;
			}
			// Errors from either reflective call are swallowed, so close never reports a failed
			// unmap.
			if (CLEAN_SUPPORTED && buffer.isDirect()) {
				try {
					Object cleaner = DIRECT_BUFFER_CLEANER.invoke(buffer);
					DIRECT_BUFFER_CLEANER_CLEAN.invoke(cleaner);
				} catch (Exception e) {}
			}
		}
	}
	@Override
	public Buffer getBuffer(){
		return buffer.getSourceBuffer();
	}
	@Override
	public void flush(){
		// Writes changes from every thread's duplicate, because all duplicates share the source's
		// content.
		buffer.getSourceBuffer().force();
	}
	private static class ThreadLocalByteBuffer extends ThreadLocal<MappedByteBuffer> {
		private MappedByteBuffer src;
		public ThreadLocalByteBuffer(MappedByteBuffer src) {
			this.src=src;
		}
		public MappedByteBuffer getSourceBuffer(){
			return src;
		}
		@Override
		protected  synchronized MappedByteBuffer initialValue() {
			MappedByteBuffer dup=(MappedByteBuffer) src.duplicate();
			return dup;
		}



	}
}
