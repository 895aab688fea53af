/*
 * Supplies a do-nothing LogQueue: every offer returns false, and poll, peek and the name lookups
 * return null. Counters and positions return 0, isEmpty returns true, and flush, setSourcePort and
 * the other void methods have empty bodies. Port and name calls on such an instance therefore have
 * no effect.
 */
package com.zoho.logs.manager.queue.mmap;

import com.zoho.logs.manager.queue.LogQueue;

import java.nio.ByteBuffer;

public class AbstractMMapQueue implements LogQueue {
	public int sizeInt() {
		return 0;
	}

	public boolean offer(byte[] uniqueKey,byte[] e) {
		return false;
	}

	public boolean offer(byte[] uniqueKey,byte[] e, ByteBuffer buffer) {
		return false;
	}

	public boolean offer(ByteBuffer buffer) {
		return false;
	}

	public byte[] poll(String uniqueKey) throws Exception {
		return null;
	}
	public String getName(){
		return null;
	}
	public void processQueueOperation(int queueOp) throws Exception {
	
	}
	public boolean isQueueEOFReached() {
		return false;
	}
	
	public String getUniqueKey() {
		return null;
	}

	public int getReadFileNumber() {
		return 0;
	}
	
	public int getWriteFileNumber() {
		return 0;
	}
	
	public int getReadPosition() {
		return 0;
	}

	public int getWritePosition() {
		return 0;
	}
	
	public MMapQueueStats getStats() {
		return null;
	}
	
	public MetaData getMetaData() {
		return null;
	}

	public String getQueueBaseDir() {
		return null;
	}
	
	/**
	 * Returns true to match sizeInt returning 0, since offers never store anything.
	 */
	public boolean isEmpty() {
		return true;
	}

	public long getLastReadTime() {
		return 0;
	}

	public Object[] peek() throws Exception {
		return null;
	}

	public void flush(boolean force) throws Exception {
		
	}
	public int getStart() {
		return 0;
	}

	public int getSourcePort() {
		return 0;
	}

	public void setSourcePort(int port) {}

	public int getMinReadFileNumber(){
		return 0;
	}

	public long getMinReadFileMTime(){
		return 0;
	}

	public void resetMinReadFileMeta(){}
}
