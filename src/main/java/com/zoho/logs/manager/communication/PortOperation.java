package com.zoho.logs.manager.communication;

import com.zoho.logs.manager.LogConnectionProcessor;

import java.io.IOException;

/**
 * Running state of one listening port: its options, its workers and whether it is UDP (data type
 * 2), TLS or plain TCP. The operation type ("udp", "tls" or "tcp") starts the names of the port's
 * threads.
 */
public class PortOperation {

    private final PortOptions portOptions;
    private final ConnectionWorker[] connectionWorkers;
    private final boolean udpConnectionProcessor;
    private volatile int runningStatus = 1;

    public PortOperation(PortOptions portOptions) throws IOException {
        this.portOptions = portOptions;
        LogConnectionProcessor processor = portOptions.getHandler().getProcessor();
        this.udpConnectionProcessor = processor != null && processor.getDataType() == 2;
        this.connectionWorkers = new ConnectionWorker[portOptions.getNumOfWorkerThreads()];
        for (int i = 0; i < connectionWorkers.length; i++) {
            connectionWorkers[i] = new ConnectionWorker(this);
        }
    }

    public PortOptions getPortOptions() {
        return portOptions;
    }

    public ConnectionWorker getConnectionWorker(int index) {
        return connectionWorkers[index];
    }

    /**
     * 1 while the port runs; 0 stops its boss and worker loops.
     */
    public int getRunningStatus() {
        return runningStatus;
    }

    public void setRunningStatus(int runningStatus) {
        this.runningStatus = runningStatus;
    }

    public boolean isUDPConnectionProcessor() {
        return udpConnectionProcessor;
    }

    public String getOperationType() {
        return udpConnectionProcessor ? "udp" : portOptions.isSSLNeeded() ? "tls" : "tcp";
    }
}
