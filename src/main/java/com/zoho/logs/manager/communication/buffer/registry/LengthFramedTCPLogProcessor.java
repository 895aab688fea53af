/*
 * Parses octet-counted TCP framing, where each message is preceded by its decimal length and a
 * space, and offers each body to the queue. processMessages0 reads digits into messageLength, then
 * offers the body, or skips it if it reaches 262144 bytes. If the body runs past the buffer, it
 * saves the frame from its first digit, or only a count of bytes to skip for an oversized body.
 * processSplitMessageIfNeeded applies that saved state at the start of the next buffer.
 */
package com.zoho.logs.manager.communication.buffer.registry;

import com.zoho.logs.common.exception.LogException;
import com.zoho.logs.manager.communication.ConnectionInfo;
import com.zoho.logs.manager.communication.LogConnectionHandler;
import com.zoho.logs.manager.util.MMThreadLocal;

import java.nio.ByteBuffer;
import java.util.logging.Level;
import java.util.logging.Logger;

public class LengthFramedTCPLogProcessor extends MultimasterTCPLogProcessor {

    private static final Logger LOGGER = Logger.getLogger(LengthFramedTCPLogProcessor.class.getName());

    /**
     * Set by the space that ends the digits. messageReadLength counts every prefix byte consumed,
     * the space included, so the frame start can be found again.
     */
    private boolean isMessageLengthRead = false;
    private int messageReadLength = 0;

    private int splitBytesRemaining = 0;
    private byte[] splitBytes = new byte[0];
    private boolean discardSplitMessage = false;

    public LengthFramedTCPLogProcessor(ConnectionInfo connInfo) throws Exception {
        super(connInfo);
    }

    @Override
    public void processMessages0() throws Exception {
        while (buffer.hasRemaining()) {
            if (!isMessageLengthRead) {
                byte byteTemp = buffer.get();
                messageReadLength++;
                if (byteTemp == ' ') {
                    LOGGER.log(Level.FINER, "Message Length read completely");
                    isMessageLengthRead = true;
                } else {
                    // Bytes 48 to 57 are the ASCII digits 0 to 9; any other byte before the space
                    // rejects the frame.
                    if ((byteTemp < 48) || (byteTemp > 57)) {
                        throw new LogException(LogException.LogErrorCodes.INVALID_FIELD, "Invalid Message Length, expected a numeric value");
                    }
                    // Rejects a digit if ten times messageLength, plus that digit and
                    // TCP_META_LENGTH, would pass Integer.MAX_VALUE. This keeps the later position
                    // sums from overflowing.
                    if (messageLength > (Integer.MAX_VALUE - LogConnectionHandler.TCP_META_LENGTH - (byteTemp - 48)) / 10) {
                        throw new LogException(LogException.LogErrorCodes.INVALID_FIELD, "Invalid Message Length, value is out of range");
                    }
                    // A shift by three plus a shift by one is times ten, so the digits 1 then 2
                    // give 1 and then 12.
                    messageLength = (messageLength << 3) + (messageLength << 1) + byteTemp - 48;
                    // When the digits end exactly at the buffer's end, control falls through with
                    // no length read, and the split branch saves the digits.
                    if (buffer.hasRemaining()) {
                        continue;
                    }
                }
            }

            int bufferStartPosition = buffer.position() - LogConnectionHandler.TCP_META_LENGTH;
            int bufferEndPosition = bufferStartPosition + messageLength + LogConnectionHandler.TCP_META_LENGTH;

            // The body fits when its length is no more than the bytes left after the space. A zero
            // length is only logged, and the empty body is still offered.
            if (isMessageLengthRead && messageLength <= bufferLimit - bufferStartPosition - LogConnectionHandler.TCP_META_LENGTH) {
                if (messageLength <= 0) {
                    LOGGER.log(Level.FINE, "Empty packet, Message length is less than 1");
                }
                if ( messageLength >= 262144) {
                    LOGGER.log(Level.FINE, "Message length is higher than the limit and the length is {0}", messageLength);
                    buffer.position(bufferEndPosition);
                    MMThreadLocal.incrementDiscardMessageCounter();
                    reset();
                    continue;
                }
                offerMessage(bufferStartPosition, bufferEndPosition);

                buffer.limit(bufferLimit);
                buffer.position(bufferEndPosition);

                reset();
                continue;
            }

            // Moves back over the prefix to the frame's first digit. A saved tail then starts with
            // the length and is parsed again after reset.
            bufferStartPosition = bufferStartPosition + LogConnectionHandler.TCP_META_LENGTH - messageReadLength;
            if (isMessageLengthRead && (messageLength >= 262144)) {
                LOGGER.log(Level.FINE, "Message length is higher than the limit and the length is {0}. Hence discarding the split bytes.", messageLength);
                // bufferEndPosition minus bufferLimit is the part of the oversized body still to
                // come. The next buffer skips that many bytes and none are kept.
                setSplitMeta(bufferEndPosition - bufferLimit, null, true);
                MMThreadLocal.incrementDiscardMessageCounter();
            } else {
                buffer.position(bufferStartPosition);
                buffer.limit(bufferLimit);
                setSplitMeta(bufferLimit - bufferStartPosition, buffer.slice(), false);
            }
            reset();
            break;
        }
    }

    private void reset() {
        isMessageLengthRead = false;
        messageReadLength = 0;
        messageLength = 0;
    }

    @Override
    public void processSplitMessageIfNeeded() {
        if (splitBytesRemaining == 0) {
            return;
        }
        if (discardSplitMessage) {
            buffer.position(buffer.position() + splitBytesRemaining);
        } else {
            buffer.put(splitBytes);
            // Rewinds to where the restored bytes begin, so the next parse reads the length prefix
            // from its first digit.
            buffer.position(buffer.position() - splitBytes.length);
        }
        resetSplitBytes();
        return;
    }
    public void setSplitMeta(int spliBytesRemaining, ByteBuffer partialMessage, boolean dropSplitByte) {
        discardSplitMessage = dropSplitByte;
        splitBytesRemaining = spliBytesRemaining;
        if (partialMessage != null) {
            int splitMessageLength = partialMessage.limit();
            splitBytes = new byte[splitMessageLength];
            partialMessage.get(splitBytes);
        }
    }

    @Override
    public void resetSplitBytes() {
        splitBytesRemaining = 0;
        splitBytes = new byte[0];
        discardSplitMessage = false;
    }

    @Override
    public int getSplitBytesLength() {
        return splitBytes.length;
    }
}
