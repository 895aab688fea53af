package com.zoho.logs.logclient;

import java.util.function.Consumer;

/**
 * Hands the request id of each request the instrumentation agent traces to the thread's context,
 * so the logs of that request carry it.
 */
public class MIRequestIDConsumer {

    private static final String INSTRUMENT_MANAGER = "com.zoho.instrument.InstrumentManager";

    private MIRequestIDConsumer() {
    }

    /**
     * Throws when the instrumentation agent is absent or takes no consumer.
     */
    public static void setMIConsumer() throws Exception {
        Consumer<String> consumer = LogClientThreadLocal::setRequestID;
        Class.forName(INSTRUMENT_MANAGER).getMethod("setRequestIDConsumer", Consumer.class).invoke(null, consumer);
    }
}
