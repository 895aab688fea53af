package com.zoho.logs.multimaster.util;

import com.zoho.logs.common.util.safewrapper.FileAccessVerifyRegistrar;
import com.zoho.logs.manager.queue.QueueManager;

import java.io.IOException;

/**
 * FileAccessVerifyRegistrar implementation for the multimaster log server.
 */
public class MMFileAccessVerifyRegistrar extends FileAccessVerifyRegistrar {

    public enum MMFileAccessVerifyKey implements FileAccessVerifyKey {

        /**
         * The mmap queue folder (mmap_queue_dir); both paths are read from QueueManager when
         * registering, so QueueManager.setQueueDir must come first.
         */
        MMAP_QUEUE_DIR("MMAP_QUEUE_DIR");

        private final String key;

        MMFileAccessVerifyKey(String key) {
            this.key = key;
        }

        @Override
        public String getKey() {
            return this.key;
        }

        @Override
        public String getPath() {
            return QueueManager.getQueueDir();
        }

        @Override
        public String getDevPath() {
            return QueueManager.getQueueDir();
        }
    }

    public static void register() throws IOException {
        registerIfAbsent(MMFileAccessVerifyKey.values());
    }
}
