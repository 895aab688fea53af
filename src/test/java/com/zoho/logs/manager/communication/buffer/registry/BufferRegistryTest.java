/*
 * Passes byte arrays to buffer registries and checks the records they return: a compressed batch
 * read by MessageLenBufferRegistry, and newline-framed text read by DelimiterBufferRegistry.
 */
package com.zoho.logs.manager.communication.buffer.registry;

import com.zoho.logs.common.util.ByteUtil;
import com.zoho.logs.common.util.ZipUtil;
import org.junit.jupiter.api.Test;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

class BufferRegistryTest {

    /**
     * Every array goes to the same registry in order, so an unfinished record from one array is
     * completed by the next.
     */
    private static List<String> read(BufferRegistry registry, byte[]... buffers) throws Exception {
        List<String> messages = new ArrayList<>();
        for (byte[] buffer : buffers) {
            for (MessageBytesWrapper message : registry.getLogMessages(ByteBuffer.wrap(buffer))) {
                messages.add(new String(message.getMessage(), StandardCharsets.UTF_8));
            }
        }
        return messages;
    }

    /** A batch as SSLSocketWriter compresses it: [int compressed length + 4][int original length][LZ4 block of length-prefixed records]. */
    @Test
    void compressedBatchYieldsEachRecord() throws Exception {
        byte[] batch = new byte[256];
        int position = ByteUtil.putByteArrayWithLength(batch, 0, "first".getBytes(StandardCharsets.UTF_8));
        position = ByteUtil.putByteArrayWithLength(batch, position, "second".getBytes(StandardCharsets.UTF_8));
        byte[] compressed = ZipUtil.compress(batch, position);
        // The first int counts the second header int plus the block (compressed.length + 4); the
        // second holds position, the uncompressed length of both records.
        byte[] frame = ByteBuffer.allocate(8 + compressed.length).putInt(compressed.length + 4).putInt(position).put(compressed).array();
        MessageLenBufferRegistry registry = new MessageLenBufferRegistry();
        // Set before reading, so the frame is unpacked as a batch rather than taken as one record.
        registry.setCompressedData(true);
        assertEquals(List.of("first", "second"), read(registry, frame));
    }

    @Test
    void delimiterFramingKeepsPartialLinesAndDropsOverlongOnes() throws Exception {
        byte[] overlong = new byte[262144];
        java.util.Arrays.fill(overlong, (byte) 'x');
        DelimiterBufferRegistry registry = new DelimiterBufferRegistry();
        // "<13>t" and "wo\n" join into "<13>two". The 262144 bytes with no newline, together with
        // "tail" up to its newline, form one overlong line that is dropped whole, and "<13>three"
        // is read after it.
        List<String> messages = read(registry, "<13>one\n<13>t".getBytes(StandardCharsets.UTF_8), "wo\n".getBytes(StandardCharsets.UTF_8),
                overlong, "tail\n<13>three\n".getBytes(StandardCharsets.UTF_8));
        assertEquals(List.of("<13>one", "<13>two", "<13>three"), messages);
    }
}
