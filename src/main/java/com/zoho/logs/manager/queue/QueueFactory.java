/*
 * Hands out log queues: either an in-memory LogLinkedBlockingQueue or a memory-mapped queue from
 * QueueManager, the latter only when LogManagerUtil enables mmap queues. Memory-mapped queues are
 * named from the calling thread's name, with a "+" prefix for WEBSOCKET sources, a "-" prefix for
 * UDP and none for TCP. The threads that call these methods must therefore keep that naming
 * scheme. A lookup that yields no queue is raised as an exception through getMMapQueueOrThrow.
 */
package com.zoho.logs.manager.queue;

import com.zoho.logs.manager.LogHeaderConf;
import com.zoho.logs.manager.LogManagerUtil;
import com.zoho.logs.manager.queue.mmap.AbstractMMapQueue;

import java.util.logging.Level;
import java.util.logging.Logger;

public class QueueFactory {
   private static final Logger LOGGER = Logger.getLogger(QueueFactory.class.getName());


    public static LogQueue getLogQueue(int type, String uniqueKey,int queueSize) throws Exception {
        // Only type 2 takes the mmap path; there the queue is named by uniqueKey, and queueSize is
        // only logged.
        if (LogManagerUtil.isMMapQueueNeeded() && type == 2) {
            LOGGER.log(Level.INFO,"Creating MMapQueue for {0} with queue size {1} in dir {2}.",new Object[]{uniqueKey,queueSize,QueueManager.getQueueDir()});
            return getMMapQueue(uniqueKey);
        } else {
            LOGGER.log(Level.INFO,"Creating LogLinkedBlockingQueue for {0} with queue size {1}.",new Object[]{uniqueKey,queueSize});
            return new LogLinkedBlockingQueue(queueSize);
        }
    }

    public static AbstractMMapQueue getMMapQueue(String queueName){
        try {
            LOGGER.log(Level.INFO," Creating MMapQueue, QueueDir : {0} : QueueName : {1} : ThreadName: {2}", new Object[]{QueueManager.getQueueDir(), queueName, Thread.currentThread().getName()});
            return QueueManager.getMMapQueue(queueName);
        } catch (Exception e) {
            LOGGER.log(Level.WARNING,"Exceptio while getting MMApqueue for queueName "+queueName+" and the exception is",e);
        }
        // A failed lookup is logged and turned into null, so callers must check the result.
        return null;
    }

    /**
     * As getMMapQueue, but a queue that could not be had is an exception.
     */
    private static AbstractMMapQueue getMMapQueueOrThrow(String queueName) throws Exception {
        AbstractMMapQueue queue = getMMapQueue(queueName);
        if (queue == null) {
            throw new Exception("MMapQueue could not be obtained for queueName " + queueName);
        }
        return queue;
    }

    public static AbstractMMapQueue getMMapQueue(LogHeaderConf logHeaderConf) throws Exception {
        AbstractMMapQueue queue = null;
        if (isMMAPQueueNeeded(logHeaderConf)) {
            String thread = Thread.currentThread().getName();
            String[] threadParts = thread.split("-");
            // The name is the last dash-separated part of the thread name, so a thread named
            // "reader-7" gets queue "7", or "+7" for a WEBSOCKET source. The method returns null
            // when no mmap queue is needed.
            String queueName = String.valueOf(threadParts[threadParts.length - 1]);
            if (logHeaderConf.getSource().equals("WEBSOCKET")) {
                queueName = "+" + queueName;
            }
            queue = getMMapQueueOrThrow(queueName);
            LOGGER.log(Level.INFO, "Queue {0} is provided for {1}", new Object[]{queue.getName(), thread});
        }
        return queue;
    }


    public static AbstractMMapQueue getMMapQueueForUDP() throws Exception{
        String threadName = Thread.currentThread().getName();
        String[] parts = threadName.split("-");
        // Expects names like "udp:514-2": parts[1] "2" gives queue "-2", and the text after the
        // colon in parts[0] gives source port 514. A name without a dash or a colon throws.
        String queueName = "-" + parts[1];
        AbstractMMapQueue queue = getMMapQueueOrThrow(queueName);
        queue.setSourcePort(Integer.parseInt(parts[0].split(":")[1]));
        LOGGER.log(Level.INFO, "Queue {0} is provided for {1}", new Object[]{queue,Thread.currentThread().getName()});
        return queue;
    }

    public static AbstractMMapQueue getMMapQueueForTCP() throws Exception{
        String threadName = Thread.currentThread().getName();
        String[] parts = threadName.split("-");
        // Same parsing as the UDP case but with no prefix, so "tcp:601-2" maps to queue "2" and
        // port 601.
        String queueName =parts[1];
        AbstractMMapQueue queue = getMMapQueueOrThrow(queueName);
        queue.setSourcePort(Integer.parseInt(parts[0].split(":")[1]));
        LOGGER.log(Level.INFO, "Queue {0} is provided for {1}", new Object[]{queue,Thread.currentThread().getName()});
        return queue;
    }

    public static boolean isMMAPQueueNeeded(LogHeaderConf logHeaderConf){
        return logHeaderConf.isQueueNeeded() && LogManagerUtil.isMMapQueueNeeded();
    }
}
