/*
 * Static helpers for the mmap queues: recovering read and write file numbers from queue file
 * names, moving a file into the queue's deleted directory as .del or .corrupted, deleting a queue
 * directory, testing a key, and logging each queue's meta-file values beside its in-memory
 * MetaData.
 */
package com.zoho.logs.manager.queue.mmap;

import com.zoho.logs.manager.queue.QueueManager;
import com.zoho.security.api.wrapper.FileWrapper;

import java.io.File;
import java.io.IOException;
import java.nio.file.AccessDeniedException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MMapQueueUtil {

    private static final Logger LOGGER = Logger.getLogger(MMapQueueUtil.class.getName());

    /**
     * Expects names shaped like MetaData.getFileName output, name_number.bin. It cuts at the last
     * .bin, splits on underscores and parses the second part. After sorting, the smallest number
     * becomes the read file and the largest plus one the write file; e.g. q_3.bin, q_1.bin and
     * q_2.bin give [1, 4]. An empty list throws IndexOutOfBoundsException.
     */
    static int[] getReadAndWriteFileNumberFromFileList(List<String> fileList) {
        int[] readAndWriteFileNumber = new int[2];
        ArrayList<Integer> fileNos = new ArrayList<>();
        int readFile;
        for (int index = 0; index < fileList.size(); index++) {
            String[] fileparts = fileList.get(index).substring(0, fileList.get(index).lastIndexOf(".bin")).split("_");
            int number = Integer.parseInt(fileparts[1]);
            fileNos.add(number);
        }
        Collections.sort(fileNos);
        readFile = fileNos.size() - 1;
        readAndWriteFileNumber[0] = fileNos.get(0);
        readAndWriteFileNumber[1] = fileNos.get(readFile);
        readAndWriteFileNumber[1] += 1;
        return readAndWriteFileNumber;
    }

    /**
     * Renames baseDir/queue/fileName into baseDir/queue/deleted, with every .bin in the name
     * replaced by .corrupted or .del; MMapQueueStats.getCorruptedFiles later lists the .corrupted
     * ones. A missing source, or a rename that returns false, is only logged at INFO and not
     * thrown.
     */
    public static void markFileForDeletionOrCorruption(AbstractMMapQueue queue, String fileName, boolean isFileCorrupted) throws AccessDeniedException, IOException {
        String srcFile = queue.getQueueBaseDir() + File.separator + queue.getName() + File.separator + fileName;
        String suffix = isFileCorrupted ? ".corrupted" : ".del";
        String dstFile = queue.getQueueBaseDir() + File.separator + queue.getName() + File.separator + "deleted" + File.separator + fileName.replace(".bin", suffix);
        FileWrapper readFileName = new FileWrapper(srcFile, QueueManager.getQueueDirIOWrapper().getFileAccessVerify());
        if (readFileName.exists()) {
            boolean b = readFileName.renameTo(new FileWrapper(dstFile, QueueManager.getQueueDirIOWrapper().getFileAccessVerify()));
            if (b) {
                LOGGER.log(Level.FINE, "{0} renamed to {1}", new Object[]{srcFile, dstFile});
            } else {
                LOGGER.log(Level.INFO, "{0} failed to rename as {1}", new Object[]{srcFile, dstFile});
            }
        } else {
            LOGGER.log(Level.INFO, "{0} file does not exist. File is supposed to be marked as {1}", new Object[]{srcFile, (suffix)});
        }
    }

    public static boolean deleteQueue(AbstractMMapQueue queue) throws IOException {
        return QueueManager.getQueueDirIOWrapper().deleteDir(queue.getQueueBaseDir() + "/" + queue.getName());

    }

    /**
     * A key is corrupted when obj[1], cast to String, neither matches MMapQueue.UNIQUE_KEY nor
     * equals "1". obj needs at least two elements, with a non-null String at index 1.
     */
    public static boolean isKeyCorrupted(Object[] obj) {
        return !MMapQueue.UNIQUE_KEY.matcher((String) obj[1]).matches() && !obj[1].equals("1");
    }

    public static void printMetaFromMetaFileAndInMemory() throws Exception {

        Iterator<Map.Entry<String, AbstractMMapQueue>> mmapQueueList = QueueManager.getMmapQueueMapAsIterator();
        while (mmapQueueList.hasNext()) {
            AbstractMMapQueue queue = mmapQueueList.next().getValue();
            LOGGER.log(Level.INFO, getMetaStatsFromMetaFileAndInMemory(queue));
            // The file listing is logged only when fewer than 100 files lie between read and
            // write, which keeps the FINE line bounded.
            if ((queue.getWriteFileNumber() - queue.getReadFileNumber()) < 100) {
                LOGGER.log(Level.FINE, "File Contents for the queue {0} is {1}", new Object[]{queue.getName(), MMapQueueUtil.getFileList(queue.getQueueBaseDir(), queue.getName())});
            }
        }

    }

    /**
     * Returns "" for a queue not registered for stats. Otherwise it reads the first 20 bytes of
     * name.meta and reports the ints at offsets 4, 8, 12 and 16 as write file number, write
     * position, read file number and read position, followed by the in-memory MetaData. A read
     * failure is logged at WARNING and yields null rather than "", while finally still closes the
     * resource.
     */
    public static String getMetaStatsFromMetaFileAndInMemory(AbstractMMapQueue queue) throws Exception {
        if (QueueManager.getMMapQueueForStats(queue.getName()) == null) {
            return "";
        }
        String returnString = null;
        NewPageResource resource = null;
        try {
            resource = new NewPageResource(queue.getQueueBaseDir(), queue.getName(), queue.getName() + ".meta");
            resource.initForRead(0, 20, null);
            returnString = " MetaFile[queName=" + queue.getName() + ", writeFileNumber= " + resource.getInt(4) + ", writePosition= " + resource.getInt(8) + " , readFileNumber= " + resource.getInt(12) + " , readPosition= " + resource.getInt(16) + " ]  " + queue.getMetaData().toString();

        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Exception while getting stats ", e);
        } finally {
            if (resource != null) {
                resource.close();
            }
        }
        return returnString;
    }

    public static String getMetaStatsFromMetaFileAndInMemory(String queueName) throws Exception {
        // A read-out opens no queue: a missing or unknown name answers "" as an unregistered queue.
        AbstractMMapQueue queue = QueueManager.getMMapQueueForStats(queueName);
        return queue == null ? "" : getMetaStatsFromMetaFileAndInMemory(queue);
    }

    public static Object getFileList(String queueBaseDir, String queueName) throws Exception {
        return QueueManager.getQueueDirIOWrapper().getFilteredFileList(queueBaseDir + "/" + queueName, ".*");
    }
}
