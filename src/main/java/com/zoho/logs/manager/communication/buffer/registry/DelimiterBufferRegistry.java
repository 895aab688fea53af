/*
 * Cuts a connection's bytes into lines: processMessages scans from the buffer's position to each
 * newline, adds that run to partialMessage, and emits the line once its newline arrives. A tail
 * with no newline stays in partialMessage for the next call. Both public calls clear and refill
 * the same messageList. The multiplex and compression settings are accepted and ignored.
 */
package com.zoho.logs.manager.communication.buffer.registry;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Newline-framed messages (syslog over TCP without octet counting). The newline is not part of the
 * message. With the length check on, a line that reaches 262144 bytes is dropped up to its newline.
 */
public class DelimiterBufferRegistry implements BufferRegistry {

    private static final byte DELIMITER = '\n';

    /**
     * Carries an unterminated line across calls; for example, "ab\ncd" yields "ab" and keeps "cd",
     * and a later "e\n" yields "cde".
     */
    private final ByteArrayOutputStream partialMessage = new ByteArrayOutputStream();
    private final List<MessageBytesWrapper> messageList = new ArrayList<>();
    private boolean isMessageLengthCheckNeeded = true;
    /**
     * Stays set across buffers until the oversized line's newline arrives, so the line's later
     * bytes are never stored.
     */
    private boolean isDropMessage = false;

    @Override
    public List<MessageBytesWrapper> getLogMessages(ByteBuffer buffer) {
        processMessages(buffer, false);
        return messageList;
    }

    @Override
    public MessageBytesWrapper getFirstMessage(ByteBuffer buffer) {
        processMessages(buffer, true);
        return messageList.isEmpty() ? null : messageList.get(0);
    }

    private void processMessages(ByteBuffer buffer, boolean firstMessageAlone) {
        messageList.clear();
        while (buffer.hasRemaining()) {
            int start = buffer.position();
            int end = start;
            // Absolute get leaves the position unchanged; only the later position() calls consume
            // bytes.
            while (end < buffer.limit() && buffer.get(end) != DELIMITER) {
                end++;
            }
            if (!isDropMessage) {
                // Needs a heap buffer with an accessible array; a direct or read-only buffer makes
                // array() throw.
                partialMessage.write(buffer.array(), buffer.arrayOffset() + start, end - start);
                if (isMessageLengthCheckNeeded && partialMessage.size() >= 262144) {
                    isDropMessage = true;
                    partialMessage.reset();
                }
            }
            if (end == buffer.limit()) {
                buffer.position(end);
                return;
            }
            buffer.position(end + 1);
            // The dropped line's newline only ends dropping and adds no message, while a bare "\n"
            // otherwise yields an empty message.
            if (isDropMessage) {
                isDropMessage = false;
                continue;
            }
            messageList.add(new MessageBytesWrapper(partialMessage.toByteArray()));
            partialMessage.reset();
            // Returns right after the newline, so the rest of the buffer stays unread for the
            // caller.
            if (firstMessageAlone) {
                return;
            }
        }
    }

    @Override
    public void setMultiplexConfig(List<Integer> splitBytesLen, int mxVersion) {
    }

    @Override
    public void setCompressedData(boolean isCompressedData) {
    }

    @Override
    public void setMessageLengthCheckNeeded(boolean isMessageLengthCheckNeeded) {
        this.isMessageLengthCheckNeeded = isMessageLengthCheckNeeded;
    }
}
