// Stand-in for the instrumentation agent's request record, which no registry serves.
package com.zoho.instrument;

import java.util.Iterator;

public interface Request {

	Iterator<Call> getRemoteCalls();

	long getBlockedCount();

	long getBlockedTime();

	long getWaitedCount();

	long getWaitedTime();

	String getURL();
}
