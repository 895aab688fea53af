package com.zoho.logs.manager.util;

import com.zoho.logs.manager.queue.QueueFactory;
import com.zoho.logs.manager.queue.mmap.AbstractMMapQueue;

/**
 * State of the current listener thread: its TCP and UDP queues, picked once from the thread's name
 * and kept, the number of messages it offered and discarded, and the time it spent processing.
 */
public class MMThreadLocal {

    private static final ThreadLocal<MMThreadLocal> STATE = ThreadLocal.withInitial(MMThreadLocal::new);

    private AbstractMMapQueue tcpQueue;
    private AbstractMMapQueue udpQueue;
    private long messageCount;
    private long discardMessageCount;
    private long processTimerStart;
    private long processTimeNanos;

    public static AbstractMMapQueue getTCPQueue() throws Exception {
        MMThreadLocal state = STATE.get();
        if (state.tcpQueue == null) {
            state.tcpQueue = QueueFactory.getMMapQueueForTCP();
        }
        return state.tcpQueue;
    }

    public static AbstractMMapQueue getUDPQueue() throws Exception {
        MMThreadLocal state = STATE.get();
        if (state.udpQueue == null) {
            state.udpQueue = QueueFactory.getMMapQueueForUDP();
        }
        return state.udpQueue;
    }

    public static void udpProcessTimerStart() {
        STATE.get().processTimerStart = System.nanoTime();
    }

    /**
     * Adds the time since the last start; does nothing when the timer was not started.
     */
    public static void udpProcessTimerStop() {
        MMThreadLocal state = STATE.get();
        if (state.processTimerStart != 0) {
            state.processTimeNanos += System.nanoTime() - state.processTimerStart;
            state.processTimerStart = 0;
        }
    }

    public static void incrementCounter() {
        STATE.get().messageCount++;
    }

    public static void incrementDiscardMessageCounter() {
        STATE.get().discardMessageCount++;
    }
}
