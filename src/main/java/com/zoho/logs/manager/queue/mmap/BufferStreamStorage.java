/*
 * Declares storage over a byte buffer: relative puts after position, absolute int reads and writes
 * by offset, bulk reads, flush, close and access to the underlying Buffer.
 */
package com.zoho.logs.manager.queue.mmap;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;

public  interface BufferStreamStorage {
	
	public  void position(int position) throws Exception;
	/**
	 * NewBufferStorage hands the third argument to ByteBuffer.get as a byte count.
	 */
	public  void get(byte[] b, int startPosition, int endPosition)throws IOException;
	public  void putInt(int value)throws IOException;
	public void put(byte[] messgaeBytes)throws IOException;
	public void put(ByteBuffer buffer)throws IOException;
	public int getInt(int pos)throws IOException;
	public boolean isDirect();
	public void putInt(int pos,int val)throws Exception;
	public void close()throws IOException;
	public void flush();
	public Buffer getBuffer();
}
