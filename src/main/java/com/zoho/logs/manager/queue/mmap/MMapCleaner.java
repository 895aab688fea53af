/*
 * Runs as a background thread. Every 5 seconds it deletes the files that filterFiles selects with
 * ".del" in the "deleted" subdirectory of each entry under QueueManager's base directory.
 */
package com.zoho.logs.manager.queue.mmap;

import com.zoho.logs.manager.queue.QueueManager;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MMapCleaner extends Thread{
	private static final Logger LOGGER = Logger.getLogger(MMapCleaner.class.getName());

	public void run(){
		// An interrupt during sleep, or any other uncaught error, reaches the outer catch and ends
		// the thread after logging.
		try {
			LOGGER.log(Level.INFO,"MMapCleaner thread Initiated ..");
			while (true) {
				String baseDir = QueueManager.getQueueDir();
				// Until the base directory is set and exists, the thread only waits and retries.
				if (baseDir == null) {

					LOGGER.log(Level.FINER,"MMapQueue base dir is null");
					Thread.sleep(5000);
					continue;
				}
				if (!QueueManager.getQueueDirIOWrapper().isFileExist(baseDir)) {
					LOGGER.log(Level.FINER,"Base dir {0} does not exist",baseDir);
					Thread.sleep(5000);
					continue;
				}
				File[] queueDirs = QueueManager.getQueueDirIOWrapper().getSecureFileWrapper(baseDir).listFiles();
				for (File queueDir : queueDirs) {
					String mmapFilesDir = baseDir + File.separator + queueDir.getName() + File.separator + "deleted";
					// A failure in one directory, such as base/q1/deleted, is logged and the loop
					// moves on to the next queue.
					try {
						File[] mmapFiles = QueueManager.getQueueDirIOWrapper().filterFiles(mmapFilesDir, ".del");
						QueueManager.getQueueDirIOWrapper().deleteFiles(mmapFiles);
					} catch (Exception e) {
						LOGGER.log(Level.INFO,"Exception while deleting MMap files under "+mmapFilesDir+" due to ",e);
					}
				}
				Thread.sleep(5000);
			}
		}catch (Exception e){
			LOGGER.log(Level.INFO,"Exception while deleting MMap Files due to ",e);
		}
	}
}
