package com.zoho.logs.manager.communication.buffer.registry;

import java.util.ArrayList;
import java.util.List;

/**
 * One framed message: the split byte arrays read in front of it (one per entry of splitBytesLen),
 * its log type bytes and the message bytes. A message of 262144 bytes or more gets no array when
 * the length check is on, since the registry skips its bytes.
 */
public class MessageBytesWrapper {

    public List<byte[]> byteArrList = new ArrayList<>();
    private final byte[] message;
    private final byte[] logTypeArr;
    private byte[] metaInfo;
    private int controlSignal;

    public MessageBytesWrapper(List<Integer> splitBytesLen, int messageLength, boolean isMessageLengthCheckNeeded, int logTypeLength) {
        int splitBytesTotal = 0;
        if (splitBytesLen != null) {
            for (int size : splitBytesLen) {
                byteArrList.add(new byte[size]);
                splitBytesTotal += size;
            }
        }
        this.message = isMessageLengthCheckNeeded && messageLength >= 262144 ? new byte[0] : new byte[messageLength - splitBytesTotal];
        this.logTypeArr = new byte[logTypeLength];
    }

    /**
     * A message read whole, with no split bytes and no log type.
     */
    public MessageBytesWrapper(byte[] message) {
        this.message = message;
        this.logTypeArr = new byte[0];
    }

    public List<byte[]> getByteArrList() {
        return byteArrList;
    }

    public byte[] getMessage() {
        return message;
    }

    public byte[] getLogTypeArr() {
        return logTypeArr;
    }

    public void setMetaInfo(byte[] metaInfo) {
        this.metaInfo = metaInfo;
    }

    public void setControlSignal(int controlSignal) {
        this.controlSignal = controlSignal;
    }
}
