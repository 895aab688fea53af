/*
 * Decodes length-prefixed frames from successive ByteBuffers into MessageBytesWrapper objects.
 * Partial-frame state is kept in fields, so a header, log type or body cut at a buffer's end
 * resumes on the next call. Each pass of processMessages reads a header, then the log-type bytes
 * in the new multiplex version, then the body, which may be spread over arrays sized by
 * splitBytesLen. Finished frames go into messageList, or to UnCompressMessageLenBufferRegistry
 * when compressed data is set, and reset clears per-frame state after each frame or failure.
 */
package com.zoho.logs.manager.communication.buffer.registry;

import com.zoho.logs.common.util.ByteUtil;
import com.zoho.logs.logclient.util.logging.LoggerUtil;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MessageLenBufferRegistry implements BufferRegistry{
	
	private static final Logger LOGGER =Logger.getLogger(MessageLenBufferRegistry.class.getName());
	
	private MessageBytesWrapper bytesWrapper;
	
	private int messageReadLength = 0;
	private int messageLength = 0;

	/**
	 * Holds a header that arrived split over buffers until all messageLengthInNumOfBytes bytes are
	 * in.
	 */
	private byte[] messageLengthArr = null;
	private int messageLengthReadLength = 0;
    /**
     * Header size in bytes: the four-byte length plus any meta info bytes added by the int
     * constructor.
     */
    private int messageLengthInNumOfBytes = 4;
	
    private List<Integer> splitBytesLen = null;

	public static final int MX_OLDVERSION = 0;
	public static final int MX_NEWVERSION = 1;

	private int mxVersion = MX_OLDVERSION;

	private int logTypeLength = 0;
	private int logTypeLengthReadLength = 0;
	
	/**
	 * The same list is cleared at the start of every call, so a list returned earlier is emptied
	 * by the next call.
	 */
	private List<MessageBytesWrapper> messageList = new ArrayList<>();
	
	private boolean isCompressedData = false;
	
	/**
	 * When on, bodies of 262144 bytes or more are skipped rather than stored.
	 */
	private boolean isMessageLengthCheckNeeded = true;
	
	public MessageLenBufferRegistry() {
		
	}

    public MessageLenBufferRegistry(int metaInfoLength) {
        messageLengthInNumOfBytes += metaInfoLength;
    }
	
	public MessageLenBufferRegistry(List<Integer> splitBytesLen) {
		this.splitBytesLen = splitBytesLen;
	}

	@Override
	public List<MessageBytesWrapper> getLogMessages(ByteBuffer buff) throws Exception {
		processMessages(buff, false);
		return messageList;
	}

	/**
	 * Stops parsing as soon as one frame completes and leaves the rest of the buffer unread for a
	 * later call. Returns null when no frame completed.
	 */
	@Override
	public MessageBytesWrapper getFirstMessage(ByteBuffer buff) throws Exception {
		processMessages(buff, true);
		if(messageList.size() >= 1) {
			return messageList.get(0);
		}
		return null;
	}

	private void processMessages(ByteBuffer byteBuf, boolean firstMessageAlone) throws Exception {
		messageList.clear();
		try {
			while (byteBuf.hasRemaining()) {
				if (isMessageToBeRead()) {
					int readableBytes = byteBuf.remaining();
					int startByteToFill = 0;
					int remainingBytesToFill = 0;
					byte[] byteArrToFill = null;
					int splitBytesTotal = 0;
					String strForLogging = "Message";
					// An oversized body is skipped across as many buffers as needed, and reset
					// runs only once all messageLength bytes have been passed.
					if(isMessageLengthCheckNeeded && messageLength >= 262144) {
						remainingBytesToFill = messageLength - messageReadLength;
						if (remainingBytesToFill > readableBytes) {
							remainingBytesToFill = readableBytes;
						}
						byteBuf.position(byteBuf.position() + remainingBytesToFill);
						messageReadLength += remainingBytesToFill;
						if(messageLength == messageReadLength) {
							LOGGER.log(Level.INFO, " Message length is higher then the limit and the length is {0}",messageLength);
							reset();
						}
						continue;
					}
					// Finds the split array that holds offset messageReadLength. With sizes 10 and
					// 20 and 12 bytes read, the running total first passes 12 at index 1, so
					// filling starts at offset 2 of that array with 18 bytes wanted.
					if (splitBytesLen != null && isOldVersion()) {
						for (int i = 0; i < splitBytesLen.size(); i++) {
							int size = splitBytesLen.get(i);
							splitBytesTotal += size;
							if (splitBytesTotal > messageReadLength) {
								strForLogging = "Split Bytes";
								try {
									byteArrToFill = bytesWrapper.byteArrList.get(i);
								} catch(IndexOutOfBoundsException e) {
								    String logMessage = "byteArrList is empty";
								    if(bytesWrapper.byteArrList.size() > 0) {
								        logMessage = new String(bytesWrapper.byteArrList.get(bytesWrapper.byteArrList.size()-1));
                                    }
									LoggerUtil.logPerMinute(LOGGER, Level.INFO, "Size is higher. Required position :{0},Original size is :{1} and the last message in byteArrList is  {2},Start byte to fill {3}. Remaining byte to fill {4}",
                                            new Object[]{
                                                i, bytesWrapper.byteArrList.size(), logMessage,startByteToFill,remainingBytesToFill }, "index_out_of_bounds_message");
									throw e;
								}
								startByteToFill = messageReadLength - (splitBytesTotal - size);
								remainingBytesToFill = splitBytesTotal - messageReadLength;
								LOGGER.log(Level.FINER, "Type {0} : ByteArr Index {1}", new Object[] { strForLogging, i });
								break;
							}
						}
					}
					// Past all split arrays, or with no splits, the rest goes into the main
					// message array. Its offset is reduced by the summed split sizes: with sizes
					// 10 and 20, length 50 and 35 bytes read, this gives offset 5 and 15 bytes
					// wanted.
					if (splitBytesLen == null || byteArrToFill == null) {
						byteArrToFill = bytesWrapper.getMessage();
						startByteToFill = messageReadLength - splitBytesTotal;
						remainingBytesToFill = messageLength - messageReadLength;
					}
					LOGGER.log(Level.FINER, "Type {0} : Needed - {1}, Available - {2}",
							new Object[] { strForLogging, remainingBytesToFill, readableBytes });
					// Reads only what this buffer holds; the rest arrives on later calls, and
					// messageReadLength tracks progress.
					if(remainingBytesToFill>readableBytes) {
						remainingBytesToFill = readableBytes;
					}
		            readBytes(byteBuf, byteArrToFill, startByteToFill, remainingBytesToFill);
					messageReadLength += remainingBytesToFill;
					if (messageLength == messageReadLength) {
						if(isCompressedData) {
							UnCompressMessageLenBufferRegistry.handleMessage(messageList, bytesWrapper.getMessage());
						} else {
							messageList.add(bytesWrapper);
						}
						reset();
						if (firstMessageAlone && messageList.size() == 1) {
							return;
						}
					}
				} else if (isLogTypeToBeRead()) {
					processLogTypePart(byteBuf);
				} else {
					processMessageLengthPart(byteBuf);
				}
			}
		} catch (NegativeArraySizeException ex) {
			reset();
			throw ex;
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Can't read message from buffer due to ", e);
			reset();
			throw e;
		}
	}

	private void readBytes(ByteBuffer byteBuf, byte[] byteArrToFill, int startByteToFill, int remainingBytesToFill) {
		try {
			byteBuf.get(byteArrToFill, startByteToFill, remainingBytesToFill);
		} catch(Exception e) {
			LOGGER.log(Level.SEVERE, "messageLength:{0}, messageReadLength:{1}, isMessageLengthCheckNeeded:{2}, startByteToFill:{3}, remainingBytesToFill:{4}, splitBytesLen:{5}",
					new Object[]{messageLength, messageReadLength, isMessageLengthCheckNeeded, startByteToFill, remainingBytesToFill, splitBytesLen});
			throw e;
		}
	}

	private void processMessageLengthPart(ByteBuffer byteBuf) throws Exception {
		// A messageLengthReadLength between 1 and the header size marks a header begun in an
		// earlier buffer. A finished header leaves it equal to the size, which counts as not
		// started.
		if (isMessageLengthAlreadyReadButIncomplete()) {
            int remainingMessageLengthToBeRead = messageLengthInNumOfBytes - messageLengthReadLength;
            int readableBytes = byteBuf.remaining();
            if (remainingMessageLengthToBeRead > readableBytes) {
                remainingMessageLengthToBeRead = readableBytes;
            }
            LOGGER.log(Level.FINER, "Header: Needed - {0}, Available - {1}",
                    new Object[] { remainingMessageLengthToBeRead, readableBytes });
            byteBuf.get(messageLengthArr, messageLengthReadLength, remainingMessageLengthToBeRead);
            messageLengthReadLength += remainingMessageLengthToBeRead;
            if (messageLengthReadLength != messageLengthInNumOfBytes) {
                return;
            }
            // Once all bytes are in, the first four give the length, and any that follow become
            // meta info.
            messageLength = ByteUtil.getInt(messageLengthArr);
            createMessageBytesWrapper();
            if(isMetaInfoAvailable()) {
                byte[] metaInfoArr = new byte[messageLengthInNumOfBytes - 4];
                System.arraycopy(messageLengthArr, 4, metaInfoArr, 0, messageLengthInNumOfBytes - 4);
                bytesWrapper.setMetaInfo(metaInfoArr);
            }
            LOGGER.log(Level.FINER, "Header integer read completely");
		} else {
            // A header cut off by the buffer's end is copied into messageLengthArr and finished on
            // a later call.
            if (byteBuf.remaining() < messageLengthInNumOfBytes) {
                messageLengthReadLength = byteBuf.remaining();
                LOGGER.log(Level.FINER, "Full Message Length not available,Already Read {0} Available length is {1} ", new Object[] {messageLengthReadLength, messageLengthReadLength});
                messageLengthArr = new byte[messageLengthInNumOfBytes];
                byteBuf.get(messageLengthArr, 0, messageLengthReadLength);
                return;
            } else {
                messageLength = byteBuf.getInt();
            }
            LOGGER.log(Level.FINER, "Full Message Length available in first packet itself ");
            createMessageBytesWrapper();
            if(isMetaInfoAvailable()) {
                byte[] metaInfoArr = new byte[messageLengthInNumOfBytes - 4];
                byteBuf.get(metaInfoArr, 0, messageLengthInNumOfBytes - 4);
                bytesWrapper.setMetaInfo(metaInfoArr);
                LOGGER.log(Level.FINER, "MetaInfo Length {0}",metaInfoArr.length);
            }
		}
	}

	/**
	 * Fills the wrapper's log-type array of logTypeLength bytes across buffers. It runs only while
	 * bytes remain, so a partial read records at least one byte in logTypeLengthReadLength.
	 */
	private void processLogTypePart(ByteBuffer byteBuf) {
        if (isLogTypeAlreadyReadButIncomplete()) {
            int remainingLogTypeLengthToBeRead = logTypeLength - logTypeLengthReadLength;
            int readableBytes = byteBuf.remaining();
            if (remainingLogTypeLengthToBeRead > readableBytes) {
                remainingLogTypeLengthToBeRead = readableBytes;
            }
            LOGGER.log(Level.FINER, "Full logtype not available, ActuAL Remaining bytes in Packet is {0} ",
                    new Object[] { remainingLogTypeLengthToBeRead });
            byteBuf.get(bytesWrapper.getLogTypeArr(), logTypeLengthReadLength, remainingLogTypeLengthToBeRead);
            logTypeLengthReadLength += remainingLogTypeLengthToBeRead;
        } else {
            if (byteBuf.remaining() < logTypeLength) {
                logTypeLengthReadLength = byteBuf.remaining();
                LOGGER.log(Level.FINER, "Full logtype not available, Already Read {0} ", new Object[] { logTypeLength });
                byteBuf.get(bytesWrapper.getLogTypeArr(), 0, logTypeLengthReadLength);
            } else {
                byteBuf.get(bytesWrapper.getLogTypeArr(), 0, logTypeLength);
                logTypeLengthReadLength = logTypeLength;
            }
        }
        LOGGER.log(Level.FINER, "Logtype read completely");
	}
	
	private void createMessageBytesWrapper() {
		if(isOldVersion()) {
			bytesWrapper = new MessageBytesWrapper(splitBytesLen, messageLength, isMessageLengthCheckNeeded, logTypeLength);
		} else {
			// The new-version header packs two signal bits, seven log-type length bits and 23
			// body-length bits. For example, 0x40800005 gives signal 1, log type length 1 and body
			// length 5.
			int signal = (messageLength & 0xc0000000) >>> 30;
			logTypeLength = (messageLength & 0x3f800000) >>> 23;
			messageLength = messageLength & 0x007fffff;
			LOGGER.log(Level.FINER, "Message Length is {0}, signal is {1} and logType String size is {2}", new Object[] { messageLength, signal, logTypeLength });
			bytesWrapper = new MessageBytesWrapper(null, messageLength, isMessageLengthCheckNeeded, logTypeLength);
			bytesWrapper.setControlSignal(signal);
		}
	}
	
	/**
	 * Leaves messageLengthReadLength and messageLengthArr untouched; the header logic reads their
	 * values to tell a new header from an unfinished one.
	 */
	private void reset() {
		messageReadLength = 0;
		messageLength = 0;
		logTypeLength = 0;
		logTypeLengthReadLength = 0;
		bytesWrapper = null;
	}

    private boolean isMetaInfoAvailable() {
        return messageLengthInNumOfBytes > 4;
    }

	/**
	 * Zero messageLength means no body is pending. In the old version, a frame announcing length
	 * zero yields no message, and the next pass reads another header.
	 */
	private boolean isMessageToBeRead() {
		if ((isOldVersion() && messageLength != 0)) {
			return true;
		} else if (isNewVersion() && messageLength != 0 && logTypeLength == logTypeLengthReadLength) {
			return true;
		}
		return false;
	}
	
	private boolean isLogTypeToBeRead() {
		return (isNewVersion() && logTypeLength != logTypeLengthReadLength);
	}
	
	private boolean isNewVersion() {
		return mxVersion == MX_NEWVERSION;
	}
	
	private boolean isOldVersion() {
		return mxVersion == MX_OLDVERSION;
	}

	private boolean isMessageLengthAlreadyReadButIncomplete() {
		return messageLengthReadLength > 0 && messageLengthReadLength < messageLengthInNumOfBytes;
	}
	
	/**
	 * mxVersion selects MX_OLDVERSION, with the optional split layout, or MX_NEWVERSION, whose
	 * header also carries a signal and a log-type length.
	 */
	@Override
	public void setMultiplexConfig(List<Integer> splitBytesLen, int mxVersion) {
		this.splitBytesLen = splitBytesLen;
		this.mxVersion = mxVersion;
		
	}
	
	@Override
	public void setCompressedData(boolean isCompressedData) {
		this.isCompressedData = isCompressedData;
	}

	@Override
	public void setMessageLengthCheckNeeded(boolean isMessageLengthCheckNeeded) {
		this.isMessageLengthCheckNeeded = isMessageLengthCheckNeeded;
	}
	
	private boolean isLogTypeAlreadyReadButIncomplete() {
		return logTypeLengthReadLength > 0 && logTypeLengthReadLength < logTypeLength;
	}
}
