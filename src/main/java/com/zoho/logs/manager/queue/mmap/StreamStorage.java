/*
 * Adapts Hadoop filesystem streams to BufferStreamStorage for sequential, non-mapped page access.
 * An instance holds either an input stream for reads or an output stream for writes, set by the
 * chosen constructor. Positioned int writes are refused, and reads of an int ignore the requested
 * position.
 */
package com.zoho.logs.manager.queue.mmap;

import com.zoho.logs.common.exception.LogManagerException;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;

import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FSDataOutputStream;

public class StreamStorage implements BufferStreamStorage {

	FSDataInputStream stream;
	FSDataOutputStream outputStream;

	public StreamStorage(FSDataInputStream stream) {
		this.stream = stream;
	}

	public StreamStorage(FSDataOutputStream outputstream) {
		this.outputStream = outputstream;
	}
	
	@Override
	public Buffer getBuffer() {
		return null;
	}

	@Override
	public void position(int position) throws Exception {
		stream.seek(position);
	}

	@Override
	public void get(byte[] b, int startPosition, int endPosition)
			throws IOException {
		// The third argument is passed to readFully as a byte count, not an end index.
		stream.readFully(b, startPosition, endPosition);
	}

	@Override
	public void putInt(int value) throws IOException {
			outputStream.writeInt(value);
			// Every write flushes immediately, which is why flush() has nothing left to do.
			outputStream.flush();
	}

	@Override
	public void flush() {
		// nothing to do
	}

	@Override
	public void put(byte[] messageBytes) throws IOException {
		outputStream.write(messageBytes);
		outputStream.flush();
	}

	@Override
	public void put(ByteBuffer buffer) throws IOException {
		byte[] bytes = new byte[buffer.remaining()];
		buffer.get(bytes);
		put(bytes);
	}

	@Override
	public int getInt(int pos) throws IOException {
		// Reads at the current stream position. Sequential record reads line up because the
		// preceding byte read leaves the stream exactly there.
		return stream.readInt();
	}

	@Override
	public boolean isDirect() {
		return false;
	}

	@Override
	public void putInt(int pos, int val) throws Exception {
		throw new LogManagerException(LogManagerException.LogManagerErrorCodes.CANNOT_WRITE_IN_A_POSITION_TO_A_STREAM, "cannot write in a particular position in stream");
	}

	@Override
	public void close() throws IOException {
		// Only the stream given to the constructor is non-null, and closing it is this object's
		// job.
		if(outputStream != null){
			outputStream.close();
		}
		if(stream != null){
			stream.close();
		}
	}

}
