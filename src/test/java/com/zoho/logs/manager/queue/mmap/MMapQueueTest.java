/*
 * Exercises memory-mapped queues made through QueueManager in one temp folder: offer, peek and
 * poll across a file roll, replay after reopening, skipping a corrupted page, removal of an idle
 * queue, the offline viewer and checker tools, and stats. QueueManager and its queues are shared
 * by the whole JVM, so each test uses its own queue name. Record offsets follow the layout the
 * tests write to: an int key length, the key, an int message length, then the message.
 */
package com.zoho.logs.manager.queue.mmap;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zoho.logs.common.jsonorg.JSONArray;
import com.zoho.logs.common.jsonorg.JSONObject;
import com.zoho.logs.common.util.safewrapper.IOUtilSecureWrapper;
import com.zoho.logs.manager.queue.QueueManager;
import com.zoho.logs.multimaster.util.MMFileAccessVerifyRegistrar;

import java.io.File;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The queue as the server sets it up: QueueManager on a folder with its access wrapper.
 */
class MMapQueueTest {

	/**
	 * poll takes a key and returns only records stored under it.
	 */
	private static final String KEY = "svc_127.0.0.1_acc_access_1";
	/**
	 * Queue "n" lives in base/n, with files such as n_1.bin and n.meta.
	 */
	static String base;

	@BeforeAll
	static void setUpQueueDir() throws Exception {
		// The access key is registered once per JVM for the queue folder set at that time, so it is
		// registered for the temp folder that holds the folders of every test.
		QueueManager.setQueueDir(System.getProperty("java.io.tmpdir"));
		MMFileAccessVerifyRegistrar.register();
		base = Files.createTempDirectory("mmapqueue").toString();
		QueueManager.setQueueDir(base);
		QueueManager.setQueueDirIOWrapper(new IOUtilSecureWrapper(MMFileAccessVerifyRegistrar.MMFileAccessVerifyKey.MMAP_QUEUE_DIR));
	}

	/**
	 * size bytes of the letter 'a'+i%26, starting with i in decimal; e.g. message(27, 10) is
	 * "27bbbbbbbb". Each i gives a distinct value, so order mix-ups are caught; size must be at
	 * least the number of digits in i.
	 */
	private static byte[] message(int i, int size) {
		byte[] bytes = new byte[size];
		Arrays.fill(bytes, (byte) ('a' + i % 26));
		System.arraycopy(String.valueOf(i).getBytes(StandardCharsets.UTF_8), 0, bytes, 0, String.valueOf(i).length());
		return bytes;
	}

	@Test
	void offerPeekAndPollAcrossAFileRoll() throws Exception {
		// Not "1": that is the queue of the first TCP worker, which other tests in the JVM use.
		AbstractMMapQueue queue = QueueManager.getMMapQueue("6");
		int size = 250_000;
		// More than one page of messages, so writing rolls from file 1 to file 2; each 250000-byte
		// message stays under the 256 KiB limit tested below.
		int count = MMapQueue.PAGE_SIZE / size + 5;
		for (int i = 0; i < count; i++) {
			assertTrue(queue.offer(KEY.getBytes(StandardCharsets.UTF_8), message(i, size)));
		}
		// One byte over 256 KiB is refused with false, and that message is not counted among those
		// processed below.
		assertFalse(queue.offer(KEY.getBytes(StandardCharsets.UTF_8), new byte[256 * 1024 + 1]));
		assertEquals(2, queue.getWriteFileNumber());

		// peek leaves the head in place: index 1 holds the key and index 2 the message, and the
		// next poll still returns message 0.
		Object[] head = queue.peek();
		assertEquals(KEY, head[1]);
		assertArrayEquals(message(0, size), (byte[]) head[2]);
		assertNull(queue.poll("other_127.0.0.1_acc_access_1"));
		for (int i = 0; i < count; i++) {
			assertArrayEquals(message(i, size), queue.poll(KEY), "message " + i);
		}
		assertNull(queue.poll(KEY));
		assertTrue(queue.isEmpty());
		assertEquals(2, queue.getReadFileNumber());
		// Once reading moves to file 2, file 1 is deleted.
		assertFalse(new File(base + "/6/6_1.bin").exists());
		assertEquals(count, queue.getStats().getNumberOfMessageProcessed());
	}

	@Test
	void replayFromTheMetaFileAfterReopening() throws Exception {
		AbstractMMapQueue queue = QueueManager.getMMapQueue("2");
		for (int i = 0; i < 4; i++) {
			queue.offer(KEY.getBytes(StandardCharsets.UTF_8), message(i, 10));
		}
		queue.poll(KEY);
		// The flush task saves the read position, after the first poll, so the saved point is
		// message 1.
		MMapQueueWriteFlushTimerTask.getInstance().run();
		queue.poll(KEY);
		// Reading goes back to what the flush task wrote.
		queue.processQueueOperation(4);
		assertArrayEquals(message(1, 10), queue.poll(KEY));

		// Reopening builds new queues from the meta files, so messages 1 to 3 are read again and
		// counted as backlog.
		QueueManager.initializeMMapQueue();
		AbstractMMapQueue reopened = QueueManager.getMMapQueue("2");
		assertNotSame(queue, reopened);
		for (int i = 1; i < 4; i++) {
			assertArrayEquals(message(i, 10), reopened.poll(KEY));
		}
		assertNull(reopened.poll(KEY));
		assertEquals(3, reopened.getStats().getBacklogMessagesProcessed());

		// Drained on the page being written, with no flush since: a restart sends nothing again.
		reopened.offer(KEY.getBytes(StandardCharsets.UTF_8), message(4, 10));
		assertArrayEquals(message(4, 10), reopened.poll(KEY));
		assertNull(reopened.poll(KEY));
		QueueManager.initializeMMapQueue();
		assertNull(QueueManager.getMMapQueue("2").poll(KEY));
	}

	@Test
	void corruptedPageIsSetAsideAndReadingGoesOn() throws Exception {
		AbstractMMapQueue queue = QueueManager.getMMapQueue("3");
		queue.offer(KEY.getBytes(StandardCharsets.UTF_8), message(0, 10));
		queue.offer(KEY.getBytes(StandardCharsets.UTF_8), message(1, 10));
		// Both records are flushed to 3_1.bin before one of them is damaged.
		queue.flush(true);
		// This offset is where the second record starts, so only message 1 becomes unreadable.
		corrupt(base + "/3/3_1.bin", 8 + KEY.length() + 10);
		// After reopening, message 0 is read, message 1 is lost, the file is renamed
		// 3_1.corrupted, and reading goes on with message 2, written after the reopen.
		QueueManager.initializeMMapQueue();
		queue = QueueManager.getMMapQueue("3");
		queue.offer(KEY.getBytes(StandardCharsets.UTF_8), message(2, 10));

		assertArrayEquals(message(0, 10), queue.poll(KEY));
		assertArrayEquals(message(2, 10), queue.poll(KEY));
		assertTrue(queue.getStats().getBytesLostInCorruption() > 0);
		assertEquals("3_1.corrupted", queue.getStats().getCorruptedFiles().getString(0));
	}

	@Test
	void monitorDeletesAQueueIdleForTenMinutes() throws Exception {
		AbstractMMapQueue queue = QueueManager.getMMapQueue("5");
		Field lastReadTime = MMapQueue.class.getDeclaredField("lastReadTime");
		lastReadTime.setAccessible(true);
		// 601 seconds ago is past ten minutes, so a monitor run treats the queue as idle, drops it
		// from QueueManager and deletes its folder.
		lastReadTime.setLong(queue, System.currentTimeMillis() - 601_000);
		MMapQueueMonitorTimerTask.getInstance().run();
		assertNull(QueueManager.getMMapQueueForStats("5"));
		assertFalse(new File(base + "/5").exists());
	}

	@Test
	void toolsReadAQueueWrittenByMMapQueue() throws Exception {
		AbstractMMapQueue queue = QueueManager.getMMapQueue("4");
		queue.offer(KEY.getBytes(StandardCharsets.UTF_8), message(0, 10));
		queue.offer(KEY.getBytes(StandardCharsets.UTF_8), message(1, 10));
		queue.poll(KEY);
		queue.flush(false);

		// After two offers, one poll and a flush, the write position is two records and the read
		// position one; output is collected from the tool's logger.
		List<String> viewed = logOf(MMapMetaDataViewer.class, () -> MMapMetaDataViewer.main(new String[] { base, "4", "4.meta" }));
		int recordLength = 8 + KEY.length() + 10;
		assertEquals(Arrays.asList("Version ---------------->1", "Write File Number ------>1", "Write File Position----->" + 2 * recordLength,
				"ReadFile Number -------->1", "Read File Position------>" + recordLength), viewed);

		// The checker writes into "checkerlogs" in the working folder; the folder is removed
		// afterwards only if this test created it.
		File checkerLogs = new File("checkerlogs");
		boolean hadCheckerLogs = checkerLogs.exists();
		try {
			List<String> healthy = logOf(MmapQueueFileChecker.class, () -> MmapQueueFileChecker.main(new String[] { base, "4" }));
			assertTrue(healthy.contains(base + "/4_1.bin : File is not corrupted"), healthy.toString());
			corrupt(base + "/4/4_1.bin", recordLength);
			// Given a file name, the checker reports the offset of the damaged second record and
			// that 1 message was read before it.
			List<String> corrupted = logOf(MmapQueueFileChecker.class, () -> MmapQueueFileChecker.main(new String[] { base, "4_1.bin" }));
			assertTrue(corrupted.get(0).startsWith(base + "/4_1.bin is corrupted at position " + recordLength + " after 1 messages"), corrupted.toString());
		} finally {
			if (!hadCheckerLogs) {
				for (File f : checkerLogs.listFiles()) {
					f.delete();
				}
				checkerLogs.delete();
			}
		}
	}

	@Test
	void queueStatsGiveTheConnectionCountAsANumber() throws Exception {
		// assertEquals with 1L passes only if the stat is a Long, not a string or Integer. If
		// queue 7 is missing from the list, the loop asserts nothing.
		QueueManager.getMMapQueue("7").getStats().incrementNumberOfTCPConnections();
		JSONArray queueStats = QueueManager.getstats(0).getJSONArray("queueStats");
		for (int i = 0; i < queueStats.length(); i++) {
			JSONObject queueStat = queueStats.getJSONObject(i);
			if (queueStat.getInt("queueName") == 7) {
				assertEquals(1L, queueStat.get("numTCPConnections"));
			}
		}
	}

	@Test
	void checkerReportsANegativeMessageLengthAsCorruption() throws Exception {
		AbstractMMapQueue queue = QueueManager.getMMapQueue("8");
		queue.offer(KEY.getBytes(StandardCharsets.UTF_8), message(0, 10));
		queue.offer(KEY.getBytes(StandardCharsets.UTF_8), message(1, 10));
		queue.flush(false);
		int recordLength = 8 + KEY.length() + 10;
		try (RandomAccessFile raf = new RandomAccessFile(base + "/8/8_1.bin", "rw")) {
			// Skips the second record's key length (4 bytes) and key to reach its message-length
			// int.
			raf.seek(recordLength + 4 + KEY.length());
			raf.writeInt(-5);
		}
		// The report must give the start of the second record, recordLength, as the corrupted
		// position.
		JSONObject report = new ReadCorruptedFile().getMessages(base, "8_1.bin", 100, null, false);
		assertEquals(recordLength, report.get("CORRUPTED_POSITION"));
	}

	/**
	 * Overwrites the key length of the record at position with one the reader refuses.
	 */
	private static void corrupt(String file, int position) throws Exception {
		try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
			raf.seek(position);
			// RandomAccessFile.writeInt writes the 4 bytes big-endian over the key length.
			raf.writeInt(70000);
		}
	}

	/**
	 * Lets a tool's main be passed even though it throws checked exceptions, which Runnable
	 * cannot.
	 */
	interface Tool {
		void run() throws Exception;
	}

	/**
	 * Captures the messages logged to the logger named after the tool class while run executes.
	 * formatMessage keeps only the text with its parameters filled in, and the handler is removed
	 * in finally so later tests do not collect into this list.
	 */
	private static List<String> logOf(Class<?> tool, Tool run) throws Exception {
		List<String> lines = new ArrayList<>();
		SimpleFormatter formatter = new SimpleFormatter();
		Handler handler = new Handler() {
			@Override
			public void publish(LogRecord record) {
				lines.add(formatter.formatMessage(record));
			}

			@Override
			public void flush() {
			}

			@Override
			public void close() {
			}
		};
		Logger logger = Logger.getLogger(tool.getName());
		logger.addHandler(handler);
		try {
			run.run();
		} finally {
			logger.removeHandler(handler);
		}
		return lines;
	}
}
