/*
 * Splits a TCP stream into log messages ended by a newline byte, and carries an unterminated tail
 * into the next buffer. processMessages0 counts body bytes in the inherited messageLength and
 * offers each body without its newline. processSplitMessageIfNeeded writes the saved tail back
 * before the next scan. Bodies that reach 262144 bytes are dropped up to the next newline.
 */
package com.zoho.logs.manager.communication.buffer.registry;

import com.zoho.logs.manager.communication.ConnectionInfo;
import com.zoho.logs.manager.communication.LogConnectionHandler;
import com.zoho.logs.manager.util.MMThreadLocal;

import java.util.logging.Level;
import java.util.logging.Logger;

public class DelimiterFramedTCPLogProcessor extends MultimasterTCPLogProcessor {

    private static final Logger LOGGER = Logger.getLogger(DelimiterFramedTCPLogProcessor.class.getName());

    /**
     * Set once a body hits the size cap. It stays set across buffers, so the rest of that line is
     * skipped up to its newline and no tail is restored.
     */
    private boolean isDropMessage = false;
    private byte[] splitBytes = new byte[0];
    public DelimiterFramedTCPLogProcessor(ConnectionInfo connInfo) throws Exception {
        super(connInfo);
    }

    @Override
    public void processMessages0() throws Exception {
        // messageLength still holds the size of any tail just written back. Stepping back by it
        // plus TCP_META_LENGTH lands on the header slot before the carried bytes; with no tail it
        // is zero.
        int bufferStartPosition = buffer.position() - messageLength - LogConnectionHandler.TCP_META_LENGTH;
        while (buffer.hasRemaining()) {
            if (buffer.get() != '\n') {
                if (isDropMessage) {
                    continue;
                }
                messageLength++;
                if (messageLength == 262144) {
                    LOGGER.log(Level.FINE, "Max length reached. Hence discarding message.");
                    isDropMessage = true;
                    reset();
                    MMThreadLocal.incrementDiscardMessageCounter();
                    continue;
                }
                if (!buffer.hasRemaining()) {
                    bufferStartPosition += LogConnectionHandler.TCP_META_LENGTH;
                    buffer.position(bufferStartPosition);
                    // The tail runs from just after the header slot to the original limit. For
                    // example, a slot ending at 100 with a limit of 130 keeps 30 bytes.
                    splitBytes = new byte[bufferLimit - bufferStartPosition];
                    buffer.get(splitBytes);
                }
            } else {
                if (isDropMessage) {
                    isDropMessage = false;
                    bufferStartPosition = buffer.position() - LogConnectionHandler.TCP_META_LENGTH;
                    continue;
                }
                int bufferEndPosition = buffer.position();
                // The end is one before the position past the newline, so the newline is left out
                // of the queued slice.
                offerMessage(bufferStartPosition, bufferEndPosition - 1);
                buffer.limit(bufferLimit);
                buffer.position(bufferEndPosition);
                bufferStartPosition = bufferEndPosition - LogConnectionHandler.TCP_META_LENGTH;
                reset();
            }
        }
    }

    @Override
    public void processSplitMessageIfNeeded() {
        if (!isDropMessage && splitBytes.length > 0) {
            buffer.put(splitBytes);
            resetSplitBytes();
        }
    }

    private void reset() {
        messageLength = 0;
    }

    @Override
    public int getSplitBytesLength() {
        return splitBytes.length;
    }

    @Override
    public void resetSplitBytes() {
        splitBytes = new byte[0];
    }
}
