package com.zoho.logs.logclient.v2.json;

import com.zoho.logs.shaded.com.fasterxml.jackson.core.JsonProcessingException;

/**
 * Base of ZLMap and ZLList: keeps a running estimate of the serialized size, starting at 2 for the
 * empty "{}" or "[]".
 */
public abstract class JSONSerializable {

    private long size = 2;

    public long serializedSize() {
        return size;
    }

    protected void setSize(long size) {
        this.size = size;
    }

    protected void incrementSize(long by) {
        size += by;
    }

    protected void decrementSize(long by) {
        size -= by;
    }

    public abstract byte[] toByteArray() throws JsonProcessingException;

    public abstract byte[] toSmile() throws JsonProcessingException;
}
