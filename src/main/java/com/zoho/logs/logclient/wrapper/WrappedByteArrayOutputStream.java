/*
 * Buffers bytes in memory and re-reads them as a stream.
 */
package com.zoho.logs.logclient.wrapper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public class WrappedByteArrayOutputStream extends ByteArrayOutputStream {

    public WrappedByteArrayOutputStream(int size) {
        super(size);
    }

    public InputStream toInputStream() {
        // Wraps the live buffer without copying, limited to the count bytes written so far.
        return new ByteArrayInputStream(buf, 0, count);
    }
}
