/*
 * Each timer run logs and zeroes the UDP counters held in UDPParserManager: first the
 * unparsable-packet counts per key, each with a sample message, then the per-format counts. Each
 * counter is read with getAndSet to zero, so every log line covers only the interval since the
 * previous run.
 */
package com.zoho.logs.multimaster.stats;

import com.zoho.logs.multimaster.udp.UDPParserManager;

import java.util.Iterator;
import java.util.Map;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;

public class UDPCountStatsUpdaterTimerTask extends TimerTask {

    private static final Logger LOGGER = Logger.getLogger(UDPCountStatsUpdaterTimerTask.class.getName());

    /**
     * Single shared instance, created on the first getInstance call.
     */
    private static UDPCountStatsUpdaterTimerTask udpAppIPUpdater = null;

    public static UDPCountStatsUpdaterTimerTask getInstance() {
        LOGGER.log(Level.INFO, "UDPCountStatsUpdaterTimerTask initializing ....");
        if (udpAppIPUpdater == null) {
            udpAppIPUpdater = new UDPCountStatsUpdaterTimerTask();
        }
        LOGGER.log(Level.INFO, "The UDPCountStatsUpdaterTimerTask instance is : {0}", udpAppIPUpdater);
        return udpAppIPUpdater;
    }

    /**
     * Entries whose count is already zero are removed, so a key with no failures during the
     * interval drops out of the map. Example: a→3 and b→0 log a total of 3 with only a's entry,
     * and b is removed.
     */
    private void printUDPFailedPacketsCount(){
        Map<String, UDPParserManager.CountAndSampleUnParsableLogMessage> failedPacketsCount = UDPParserManager.getFailedPacketsCount();
        if(failedPacketsCount.isEmpty()){
            LOGGER.log(Level.FINE, "UDP failed packets count: 0.");
            return;
        }
        long count, totalCount = 0L;
        StringBuilder sb = new StringBuilder();
        Iterator<Map.Entry<String, UDPParserManager.CountAndSampleUnParsableLogMessage>> failedPacketsIterator = failedPacketsCount.entrySet().iterator();
        while (failedPacketsIterator.hasNext()){
            Map.Entry<String, UDPParserManager.CountAndSampleUnParsableLogMessage> entry = failedPacketsIterator.next();
            count = entry.getValue().getAndSet(0);
            if(count != 0L){
                totalCount += count;
                sb.append(entry.getKey()).append(" --> [").append(count).append(",").append(entry.getValue().getAndResetMessage()).append("], ");
            } else {
                failedPacketsIterator.remove();
            }
        }
        // Cuts the trailing comma and space; nothing is logged at INFO when every count was zero.
        if(sb.length() >= 2){
            sb.setLength(sb.length() - 2);
            LOGGER.log(Level.INFO,"UDP failed packets count: {0} and detail: {1}.", new Object[]{totalCount, sb});
        }
    }

    /**
     * Unlike the failed-packet map, entries with zero counts are kept here. Any exception is
     * logged so that it does not escape run, where an uncaught exception would end the
     * java.util.Timer thread.
     */
    private void printUDPFormatCounts() {
        try {
            long count;
            StringBuilder sb = new StringBuilder();
            for (Integer formatID : UDPParserManager.UDP_COUNT_STATS.keySet()) {
                count = UDPParserManager.UDP_COUNT_STATS.get(formatID).getAndSet(0L);
                if(count != 0L) {
                    sb.append(UDPParserManager.UDP_MESSAGE_PARSERS.get(formatID).getParserName()).append(" --> ").append(count).append(", ");
                }
            }
            if(sb.length() >= 2) {
                sb.setLength(sb.length() - 2);
                LOGGER.log(Level.INFO,"UDP Format Counts are {0}.", sb);
            }
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Exception while printing UDP Format counts,", e);
        }
    }

    @Override
    public void run() {
        printUDPFailedPacketsCount();
        printUDPFormatCounts();
    }
}
