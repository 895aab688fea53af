package com.zoho.logs.manager.communication.buffer.allocator;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;

/**
 * Fixed sizes taken from a session of the port's TLS context: the largest plain data a record can
 * hold and the largest record.
 */
public class SSLSessionBasedBufferSizeAllocator implements BufferSizeAllocator {

    private final int appBufferSize;
    private final int netBufferSize;

    public SSLSessionBasedBufferSizeAllocator(SSLContext sslContext) {
        SSLSession session = sslContext.createSSLEngine().getSession();
        this.appBufferSize = session.getApplicationBufferSize();
        this.netBufferSize = session.getPacketBufferSize();
    }

    @Override
    public int getInitialAppBufferSize() {
        return appBufferSize;
    }

    @Override
    public int getAppBufferSize(int bufferSize, int actualReadSize) {
        return appBufferSize;
    }

    @Override
    public int getInitialNetBufferSize() {
        return netBufferSize;
    }
}
