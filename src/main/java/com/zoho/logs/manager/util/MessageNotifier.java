package com.zoho.logs.manager.util;

import java.util.concurrent.TimeUnit;

/**
 * Lets an idle writer executor sleep until new records arrive or the time is up.
 */
public class MessageNotifier {

	private boolean notified;

	public synchronized void sleep(long time, TimeUnit unit) throws InterruptedException {
		if (!notified) {
			wait(unit.toMillis(time));
		}
		notified = false;
	}

	public synchronized void wakeUp() {
		notified = true;
		notifyAll();
	}
}
