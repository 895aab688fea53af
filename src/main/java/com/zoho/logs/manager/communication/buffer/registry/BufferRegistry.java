package com.zoho.logs.manager.communication.buffer.registry;

import java.nio.ByteBuffer;
import java.util.List;

/**
 * Cuts the byte stream of one connection into messages. Bytes of a message that is not yet complete
 * are kept until the next buffer.
 */
public interface BufferRegistry {

    /**
     * The messages completed by this buffer. The list is reused by the next call.
     */
    List<MessageBytesWrapper> getLogMessages(ByteBuffer buffer) throws Exception;

    /**
     * Reads up to the end of the first complete message and leaves the rest of the buffer unread;
     * null when no message is complete yet.
     */
    MessageBytesWrapper getFirstMessage(ByteBuffer buffer) throws Exception;

    void setMultiplexConfig(List<Integer> splitBytesLen, int mxVersion);

    void setCompressedData(boolean isCompressedData);

    void setMessageLengthCheckNeeded(boolean isMessageLengthCheckNeeded);
}
