package com.zoho.logs.manager.communication.buffer.registry;

import com.zoho.logs.common.util.ZipUtil;

import java.nio.ByteBuffer;
import java.util.List;

/**
 * Opens a compressed batch as SSLSocketWriter sends it: the frame holds the original size as an
 * int, then the LZ4 block of the batch, whose records are each an int length and that many bytes.
 */
public class UnCompressMessageLenBufferRegistry {

    public static void handleMessage(List<MessageBytesWrapper> messageList, byte[] compressedData) {
        int originalLength = ByteBuffer.wrap(compressedData).getInt();
        ByteBuffer batch = ByteBuffer.wrap(ZipUtil.decompress(compressedData, 4, originalLength));
        while (batch.hasRemaining()) {
            MessageBytesWrapper wrapper = new MessageBytesWrapper(null, batch.getInt(), false, 0);
            batch.get(wrapper.getMessage());
            messageList.add(wrapper);
        }
    }
}
