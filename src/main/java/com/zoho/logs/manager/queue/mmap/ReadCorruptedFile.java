/*
 * Scans a 32 MiB queue page record by record from offset 0 to find where the data first stops
 * parsing. It reports that offset, the reason, up to 1 MiB of raw bytes from there and the last
 * numberOfValidMessages good records in file order. Good records go into a ring array whose next
 * slot is pointer, and arrangeMessages rotates it back into order. Reaching the -1 end marker
 * means the file is reported as not corrupted.
 */
package com.zoho.logs.manager.queue.mmap;

import com.zoho.logs.common.exception.LogException;
import com.zoho.logs.common.exception.LogManagerException;
import com.zoho.logs.common.jsonorg.JSONArray;
import com.zoho.logs.common.jsonorg.JSONObject;

import java.util.logging.Level;
import java.util.logging.Logger;

public class ReadCorruptedFile {

	private static final Logger LOGGER = Logger.getLogger(ReadCorruptedFile.class.getName());

	private NewPageResource pageResource;

	public JSONObject getMessages(String queueDir, String fileName, int numberOfValidMessages,
			BufferStreamStorage stream, final Boolean messageAsString) throws Exception {

		// The queue directory is the file name up to the first underscore, so "q1_0005" is looked
		// up under queueDir/q1.
		pageResource = new NewPageResource(queueDir, fileName.split("_")[0], fileName);
		try {
			pageResource.initForRead(0, 32 * 1024 * 1024, stream);
			Object[] obj = getCorruptedPosition(numberOfValidMessages, messageAsString);
			if (obj == null) {
				return new JSONObject().put("Message", "File is not corrupted");
			}
			LOGGER.log(Level.INFO, " corrupted position is {0}", new Object[] { obj[0] });
			byte[] corruptedBytes = pageResource.getBytes((Integer) obj[0], getLength((Integer) obj[0]));
			return sendFileContentAsJson(obj, corruptedBytes, numberOfValidMessages);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, " while reading corrupted file " + fileName, e);
			throw new LogManagerException(LogManagerException.LogManagerErrorCodes.QUEUE_NOT_PRESENT,
					"requested file not found in the queue");
		} finally {
			pageResource.close();
		}
	}

	private Object[] getCorruptedPosition(int numberOfValidMessages, Boolean isMessageAsString) throws Exception {
		Object[] nonCorruptedMessages = new Object[numberOfValidMessages];
		int tempReadFilePos = 0;
		int pointer = 0;
		while (tempReadFilePos < 32 * 1024 * 1024) {
			try {

				// The entries are consumed right away, before the next call overwrites the shared
				// result array.
				Object[] entry = pageResource.getStringAndBytes(tempReadFilePos, null);
				if (entry == null) {
					return null;
				}

				if (!MMapQueueUtil.isKeyCorrupted(entry)) {
					// keep only the last numberOfValidMessages entries, overwriting cyclically
					if (pointer >= numberOfValidMessages) {
						pointer = 0;
					}
					if(isMessageAsString){
						nonCorruptedMessages[pointer] = new JSONObject().put((String) entry[1], new String(((byte[])(((byte[]) entry[2])))));
					}else{
						nonCorruptedMessages[pointer] = new JSONObject().put((String) entry[1], entry[2]);
					}
					pointer++;
					// Adds 8 for the key-length and message-length ints that totalSize leaves out.
					tempReadFilePos += (Integer) entry[0] + 8;
				} else {
					return new Object[] { tempReadFilePos, "Unique Key Syntax missMatch. Unique key is " + entry[1], pointer,
							nonCorruptedMessages };
				}

			} catch (LogException e) {
				// A LogException from the read marks the current record start as the corrupted
				// position.
				return new Object[] { tempReadFilePos, e.getMessage(), pointer, nonCorruptedMessages };
			}
		}
		return null;
	}

	private int getLength(int corruptedPosition) {
		int len = 1 * 1024 * 1024;
		// Caps the dump at the page end. For example, position 31.5 MiB leaves 0.5 MiB.
		int remainingBytes = 32 * 1024 * 1024 - corruptedPosition;
		if (len > remainingBytes) {
			len = 32 * 1024 * 1024 - corruptedPosition;
		}
		return len;
	}

	private JSONObject sendFileContentAsJson(Object[] obj, byte[] corruptedBytes, int numberOfValidMessages) {
		JSONObject returnjson = new JSONObject();
		Object[] nonArrangedMessages = ((Object[]) obj[3]);
		// An empty first slot means no good record was read before the corruption.
		if (nonArrangedMessages[0] != null) {
			JSONArray arrangedMessages = arrangeMessages((Object[]) obj[3], (Integer) obj[2], numberOfValidMessages);
			returnjson.put("NON_CORRUPTED_MESSAGES", arrangedMessages);
		}
		returnjson.put("CORRUPTION_IN", obj[1]);
		returnjson.put("JUNK_VALUES", new String(corruptedBytes));
		returnjson.put("CORRUPTED_POSITION", obj[0]);
		return returnjson;
	}

	private JSONArray arrangeMessages(Object[] obj, int pointer, int numberOfValidMessages) {
		Object[] returnarray = new Object[numberOfValidMessages];
		// pointer is the slot the next record would have used. Once the ring has wrapped, that
		// slot holds the oldest record. For example, 5 records with capacity 3 leave [m4, m5, m3]
		// with pointer 2, which is read back as m3, m4, m5.
		int startIndex = pointer;
		// The slot is empty only when the ring never filled, and then the slots are already in
		// order.
		if (obj[startIndex % numberOfValidMessages] == null) {
			return parseToJsonArray(obj);
		} else {
			for (int i = 0; i < numberOfValidMessages; i++) {
				returnarray[i] = obj[(startIndex % numberOfValidMessages)];
				startIndex++;
			}
			return parseToJsonArray(returnarray);
		}
	}

	private JSONArray parseToJsonArray(Object[] obj) {
		JSONArray returnJson = new JSONArray();
		for (int i = 0; i < obj.length; i++) {
			// Stops at the first empty slot, so a partly filled ring yields just its filled
			// prefix.
			if (obj[i] == null) {
				break;
			}
			returnJson.put(obj[i]);
		}
		return returnJson;
	}

}
