package com.zoho.logs.manager.queue;

/**
 * A queue of records, each stored with the unique key of the log manager it belongs to.
 */
public interface LogQueue {

	boolean offer(byte[] uniqueKey, byte[] data);

	/**
	 * Returns the record at the head when it belongs to uniqueKey, else null.
	 */
	byte[] poll(String uniqueKey) throws Exception;

	int sizeInt();
}
