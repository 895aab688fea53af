// Stand-in for the instrumentation agent's manager, which no registry serves: no agent runs, so no
// request is being instrumented, and the request id consumer it is given is only kept.
package com.zoho.instrument;

import java.util.function.Consumer;

public class InstrumentManager {

	private static volatile Consumer<String> requestIDConsumer;

	public static Request getCurrentRequest() {
		return null;
	}

	public static void setRequestIDConsumer(Consumer<String> consumer) {
		requestIDConsumer = consumer;
	}
}
