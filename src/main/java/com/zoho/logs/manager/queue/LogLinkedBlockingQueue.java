package com.zoho.logs.manager.queue;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * The in-memory queue of one writer; it holds the records of a single LogManager, so the key is
 * not kept.
 */
public class LogLinkedBlockingQueue implements LogQueue {

	private final LinkedBlockingQueue<byte[]> queue;

	public LogLinkedBlockingQueue(int capacity) {
		queue = new LinkedBlockingQueue<>(capacity);
	}

	@Override
	public boolean offer(byte[] uniqueKey, byte[] data) {
		return queue.offer(data);
	}

	@Override
	public byte[] poll(String uniqueKey) {
		return queue.poll();
	}

	@Override
	public int sizeInt() {
		return queue.size();
	}
}
