/*
 * Frees disk space under a log directory by deleting old logs, per log type and per service, until
 * disk usage falls below a configured optimum percentage. getInstance must run before run, because
 * it loads the static settings that every other method reads: the optimum percentage, the first
 * day to clean, the first log directory, and the log types ordered by threshold date. On each run,
 * if usage is not yet below the optimum, service directories are ranked by size. Then each day
 * from the start date to today is visited, and within it each log type and each service, largest
 * first, has its flat and dated directories cleaned. Cleaning stops as soon as usage drops below
 * the optimum, and each log type's threshold day limits how recent its deleted files can be.
 */
package com.zoho.logs.multimaster;

import com.zoho.logs.common.date.DateFormat;
import com.zoho.logs.common.date.StartEndTime;
import com.zoho.logs.common.util.IOUtil;
import com.zoho.logs.common.util.RandomUtil;
import com.zoho.logs.common.util.SizeUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TimerTask;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MMLogTypeSpecificDataCleanerTimerTask extends TimerTask {

    private static final Logger LOGGER = Logger.getLogger(MMLogTypeSpecificDataCleanerTimerTask.class.getName());

    /**
     * Created once by getInstance and reused afterwards, while the static settings below are
     * reloaded on every getInstance call.
     */
    private static MMLogTypeSpecificDataCleanerTimerTask cleaner = null;

    /**
     * Cleaning stops once disk usage is strictly below this percentage; it stays 0 until
     * getInstance has loaded it.
     */
    private static int optimumDiskUsagePercentage = 0;

    /**
     * Start of the earliest day to clean, placed the configured cleanup initial level of days
     * before today; the day loop in cleanServiceBasedOnLogType begins here.
     */
    private static long initialLevelInMillis = 0;

    /**
     * Only the first configured log directory is cleaned, and disk usage is measured on it.
     */
    private static String logDir = null;

    /**
     * Log types ordered so those with the most recent threshold date come first.
     */
    private static List<String> logTypeList = null;

    /**
     * Disk Cleaner instance is initialized via this Method.
     *
     * @return MMLogTypeSpecificDataCleanerTimerTask
     */
    public static MMLogTypeSpecificDataCleanerTimerTask getInstance() {
        try {
            LOGGER.log(Level.INFO, "MMLogTypeSpecificDataCleanerTimerTask Initializing...");

            // The instance is built once, but the configuration below is reloaded on every call,
            // so a later call refreshes the settings used by run.
            if (cleaner == null) {
                cleaner = new MMLogTypeSpecificDataCleanerTimerTask();
                LOGGER.log(Level.INFO, "MMLogTypeSpecificDataCleanerTimerTask instance is {0} ", cleaner);
            }

            MMLogConf.loadLogConf();
            optimumDiskUsagePercentage = MMLogConf.getOptimumDiskUsagePercentage();
            initialLevelInMillis = StartEndTime.getStartTimeForGivenDaysAgo(MMLogConf.getCleanupInitialLevel());

            List<String> logDirList = MMDataRemoverTimerTask.getLogDir();
            // An empty directory list throws here; the catch then returns the instance with
            // settings from an earlier call, or the defaults.
            logDir = logDirList.get(0);

            List<String> unSortedLogTypeList = MMLogConf.getLogType();
            // Keys are threshold start times, so the TreeMap orders log types by how far back
            // their threshold reaches.
            TreeMap<Long, String> logTypeListWithThresholdDate = new TreeMap<>();

            for (String logType : unSortedLogTypeList) {
                long thresholdMillis = StartEndTime.getStartTimeForGivenDaysAgo(MMLogConf.getThresholdLevel(logType));
                LOGGER.log(Level.INFO, "LogType -{0} Threshold Date-{1}",
                        new Object[]{logType, DateFormat.dd_hyphen_MM_hyphen_yyyy_space_HH_colon_mm_colon_ss.format(thresholdMillis)});
                // Two log types with the same threshold day would overwrite each other, so the
                // second is stored under a key offset by a RandomUtil value, which keeps both in
                // the map.
                if (logTypeListWithThresholdDate.get(thresholdMillis) == null) {
                    logTypeListWithThresholdDate.put(thresholdMillis, logType);
                } else {
                    logTypeListWithThresholdDate.put(thresholdMillis + RandomUtil.getRandomOfLength(5), logType);
                }
            }

            // The descending map lists the latest threshold first. With thresholds of 7 and 30
            // days, the 7-day type has the larger time and is cleaned first.
            logTypeList = new ArrayList<>(logTypeListWithThresholdDate.descendingMap().values());
            logTypeList = Collections.unmodifiableList(logTypeList);
            LOGGER.log(Level.INFO, "Sorted LogTypeList for disk cleaner : {0}", logTypeList);
            LOGGER.log(Level.INFO, "LogDir : {0} Optimum Disk Usage Percentage - {1}", new Object[]{logDir, optimumDiskUsagePercentage});
            LOGGER.log(Level.INFO, "Cleanup Start Date {0}", DateFormat.dd_hyphen_MM_hyphen_yyyy_space_HH_colon_mm_colon_ss.format(initialLevelInMillis));

        } catch (Exception e) {
            // Settings assigned before the failure keep their new values, and the rest keep their
            // old ones.
            LOGGER.log(Level.INFO, "Failed to get instance ", e);
        }
        return cleaner;
    }

    @Override
    public void run() {

        LOGGER.log(Level.INFO, "Disk Usage Percentage before cleanup for {0} is {1}%", new Object[]{logDir, IOUtil.getDiskUsagePercentage(logDir)});

        try {
            // Cleanup runs only while usage is at or above the optimum percentage.
            if (!isOptimumDiskUsage()) {
                LOGGER.log(Level.INFO, "Disk Usage is High.Running cleanup task ");
                searchServiceMaximumUsingDiskSpace();
            } else {
                LOGGER.log(Level.INFO, "No need for Cleanup. Disk Usage Percentage is under OPTIMUM LEVEL {0} %", optimumDiskUsagePercentage);
            }
        } catch (Exception e) {
            // The exception is caught so it does not escape run, since an uncaught exception in a
            // TimerTask ends its Timer thread and cancels later runs.
            LOGGER.log(Level.INFO, "Exception while running Cleanup Task {0} ", e);
        }

        LOGGER.log(Level.INFO, "Disk Usage Percentage after cleanup for {0} is {1}%", new Object[]{logDir, IOUtil.getDiskUsagePercentage(logDir)});
    }

    /**
     * Search LogDirectory list for service which uses maximum disk space.
     */
    private void searchServiceMaximumUsingDiskSpace() {
        TreeMap<Long, String> serviceWithItsSize = new TreeMap<Long, String>();
        File logDirFile = new File(logDir);
        // listFiles returns null when the path is not a readable directory, which the check below
        // treats like an empty directory.
        File[] serviceList = logDirFile.listFiles();

        if (serviceList == null || serviceList.length == 0) {
            LOGGER.log(Level.INFO, "Cleanup Process not Started, Service list is empty in {0}", logDir);
            return;
        }

        for (File service : serviceList) {
            if (service.isDirectory()) {
                String dir = logDir + "/" + service.getName() + "/";
                Long dirSize = IOUtil.getFolderSize(new File(dir));
                // Sizes are the keys, so an equal size is bumped one byte at a time until it is
                // free. Two services of 500 bytes get keys 500 and 501, so neither service is
                // lost.
                while (serviceWithItsSize.containsKey(dirSize)) {
                    dirSize++;
                }
                serviceWithItsSize.put(dirSize, service.getName());
            }
        }
        LOGGER.log(Level.INFO, "Sorted Services List based on its size {0}", serviceWithItsSize);
        // Descending keys give services from largest to smallest, and the value for each is looked
        // up again by key in cleanServiceBasedOnLogType.
        List<Long> serviceSizeList = new ArrayList<>(serviceWithItsSize.descendingMap().keySet());

        if (cleanServiceBasedOnLogType(serviceWithItsSize, serviceSizeList)) {
            LOGGER.log(Level.INFO, "Successfully completed Cleanup Task. Disk Usage Percentage is under OPTIMUM LEVEL {0} %", optimumDiskUsagePercentage);
        } else {
            LOGGER.log(Level.INFO, "Cleanup Process Stopped, Cleanup Reached its Threshold Level for all LogTypes in {0}", logDir);
        }
    }

    /**
     * Cleans services day by day, from the cleanup start date up to today, for
     * each log type and each service (largest first), until disk usage is
     * under the optimum level.
     *
     * @param serviceWithItsSize service names keyed by their size
     * @param serviceSizeList service sizes in descending order
     * @return true if disk usage went under the optimum level, else false
     */
    private static boolean cleanServiceBasedOnLogType(TreeMap<Long, String> serviceWithItsSize, List<Long> serviceSizeList) {
        // The upper bound is today's start, recomputed each pass, so today is included. Each step
        // moves to the next day's start time.
        for (long dayInMillis = initialLevelInMillis; dayInMillis <= StartEndTime.getStartTimeForGivenDaysAgo(0); dayInMillis = StartEndTime.getNextDayStartTime(dayInMillis)) {
            LOGGER.log(Level.INFO, "Cleanup Date - {0} ", DateFormat.dd_hyphen_MM_hyphen_yyyy_space_HH_colon_mm_colon_ss.format(dayInMillis));
            for (String logType : logTypeList) {
                LOGGER.log(Level.FINE, "Cleanup for Logtype - {0}, Date - {1}", new Object[]{logType, DateFormat.dd_hyphen_MM_hyphen_yyyy_space_HH_colon_mm_colon_ss.format(dayInMillis)});
                for (int i = 0; i < serviceSizeList.size(); i++) {
                    String serviceName = serviceWithItsSize.get(serviceSizeList.get(i));
                    LOGGER.log(Level.INFO, "Cleanup for Service - {0}, Logtype - {1}, Date - {2}", new Object[]{serviceName, logType, DateFormat.dd_hyphen_MM_hyphen_yyyy_space_HH_colon_mm_colon_ss.format(dayInMillis)});
                    cleanFlatDirectoryLogSpecific(serviceName, logType, dayInMillis);
                    cleanNonFlatDirectoryLogSpecific(serviceName, logType, dayInMillis);
                    // Usage is checked after every service, so the method returns true as soon as
                    // the optimum is reached. It returns false only after all days, log types and
                    // services have been tried.
                    if (isOptimumDiskUsage()) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Removes logs from flat directory structure of each LogType, for
     * example log/service/perf/*.
     *
     * @param serviceName name of service
     * @param logType name of logtype
     */
    private static void cleanFlatDirectoryLogSpecific(String serviceName, String logType, long cleanupDateStartTimeInMillis) {

        // The threshold is recomputed per call from the log type's configured level, as the start
        // of that many days ago.
        long logSpecificThresholdLevelInMillis = StartEndTime.getStartTimeForGivenDaysAgo(MMLogConf.getThresholdLevel(logType));

        String dir = logDir + "/" + serviceName + "/" + logType + "/";

        // one day later
        cleanupDateStartTimeInMillis = cleanupDateStartTimeInMillis + 86400000L;

        // The end of the cleaning day must not be later than the threshold. With a 7-day
        // threshold, a day 10 days ago ends 9 days ago and is cleaned, while a day 7 days ago ends
        // 6 days ago and is skipped.
        if (cleanupDateStartTimeInMillis <= logSpecificThresholdLevelInMillis) {

            File dirToCheck = new File(dir);
            try {
                if (dirToCheck.exists()) {
                    LOGGER.log(Level.INFO, "Directory to check is {0}", dirToCheck);
                    // Files are chosen by last-modified time against the end of the cleaning day,
                    // so each pass can reach files from that day and earlier.
                    File[] filesToBeDeleted = IOUtil.filterFilesLastModifiedTime(dirToCheck, cleanupDateStartTimeInMillis);
                    if (filesToBeDeleted.length > 0) {
                        LOGGER.log(Level.INFO, "Removing files older than {0}", DateFormat.dd_hyphen_MM_hyphen_yyyy_space_HH_colon_mm_colon_ss.format(cleanupDateStartTimeInMillis));
                        IOUtil.deleteFiles(filesToBeDeleted);
                        LOGGER.log(Level.INFO, "Removed files older than {0}. Number of Files Removed - {1}", new Object[]{DateFormat.dd_hyphen_MM_hyphen_yyyy_space_HH_colon_mm_colon_ss.format(cleanupDateStartTimeInMillis), filesToBeDeleted.length});
                    }
                }

            } catch (Exception e) {
                // Only the message is logged, without the exception, and cleaning continues with
                // the next directory.
                LOGGER.log(Level.INFO, "Exception in deleteing the logtype {0} in the directory {1}", new Object[]{logType, dirToCheck});
            }
        }
    }

    /**
     * Clean Non Flat Directory Structure of given Log Type. Files of the log
     * type are removed from log/service/yyyy/MM/dd/HOUR/*; for access, or an
     * empty day directory, the whole day directory is removed.
     *
     * @param serviceName name of service
     * @param logType name of logtype
     * @param dateToBeRemovedInMillis start time of the day to clean
     */
    private static void cleanNonFlatDirectoryLogSpecific(String serviceName, String logType, long dateToBeRemovedInMillis) {
        long logSpecificThresholdLevelInMillis = StartEndTime.getStartTimeForGivenDaysAgo(MMLogConf.getThresholdLevel(logType));

        String dir = logDir + "/" + serviceName + "/";

        // Dated logs sit under service/yyyy/MM/dd, one directory per day, with hour directories
        // inside it.
        String dayAsSlash = DateFormat.yyyy_slash_MM_slash_dd.format(dateToBeRemovedInMillis);
        File dayDirToCheck = new File(dir + dayAsSlash);

        // on the current day only hour directories at least six hours old are cleaned
        String[] dtParts = DateFormat.yyyy_MM_dd_HH.format().split("_");
        // The current hour minus six: 14 gives 8, and 05 gives -1.
        int thresholdHour = Integer.parseInt(dtParts[dtParts.length - 1]) - 6;

        // Unlike the flat cleanup, the day start itself is compared, so the threshold day is also
        // eligible here.
        if (dateToBeRemovedInMillis <= logSpecificThresholdLevelInMillis) {

            try {
                if (!dayDirToCheck.exists()) {
                    return;
                }

                long folderSize = IOUtil.getFolderSize(dayDirToCheck);
                LOGGER.log(Level.INFO, "Day Directory to check is {0} Size :{1}", new Object[]{dayDirToCheck, SizeUtil.getBytesinReadableFormat(folderSize)});

                // An empty day directory, or any day directory when cleaning the access type, is
                // deleted whole, and per-hour filtering and today's hour limit are not applied.
                if (folderSize == 0 || logType.equals("access")) {
                    LOGGER.log(Level.INFO, "Removing the Day Directory {0}", dayDirToCheck);
                    IOUtil.deleteDir(dayDirToCheck);
                } else {
                    File[] hourDirectoryList = dayDirToCheck.listFiles();
                    // Sorting by path visits hour directories in name order, so the today check
                    // below can stop at the first hour that is too recent.
                    Arrays.sort(hourDirectoryList);
                    for (File hourDirToCheck : hourDirectoryList) {
                        // This branch matters only when the day being cleaned is today, which the
                        // loop reaches when a log type's threshold allows today.
                        if (dateToBeRemovedInMillis == StartEndTime.getDayStartTime()) {
                            LOGGER.log(Level.WARNING, "Cleaning Initated for Current Day - {0} for {1}-{2}", new Object[]{DateFormat.dd_hyphen_MM_hyphen_yyyy_space_HH_colon_mm_colon_ss.format(dateToBeRemovedInMillis), serviceName, logType});
                            String[] dirArr = hourDirToCheck.getName().split("/");
                            // Before 07:00 the limit is below 1, so nothing of today is touched.
                            // At 14:xx the limit is 8, so hours up to 08 are cleaned and the first
                            // later hour ends cleaning of today.
                            if (thresholdHour < 1 || (Integer.parseInt(dirArr[dirArr.length - 1]) > thresholdHour)) {
                                LOGGER.log(Level.FINE, "Stopping Cleanup activity of current Day");
                                return;
                            }
                        }
                        LOGGER.log(Level.FINE, "Hour Directory to check is {0}", hourDirToCheck);
                        File[] filesToBeDeleted;
                        // For custom, every file whose name does not start with "access" is
                        // removed. For other types, only files whose names start with the type
                        // name are removed.
                        if (logType.equals("custom")) {
                            filesToBeDeleted = IOUtil.filterFilesNotStartsWith(hourDirToCheck, "access");
                        } else {
                            filesToBeDeleted = IOUtil.filterFilesStartsWith(hourDirToCheck, logType);
                        }
                        if (filesToBeDeleted.length > 0) {
                            LOGGER.log(Level.FINE, "Removing files of logtype {0} in the directory {1}", new Object[]{logType, hourDirToCheck});
                            IOUtil.deleteFiles(filesToBeDeleted);
                            LOGGER.log(Level.INFO, "Removed {0} files of logtype {1} in the directory {2}", new Object[]{filesToBeDeleted.length, logType, hourDirToCheck});
                        }
                        // Usage is checked after each hour directory, so cleaning can stop partway
                        // through a day.
                        if (isOptimumDiskUsage()) {
                            LOGGER.log(Level.FINER, "Cleaning stopped as Disk size is less than OPTIMUM LEVEL {0} %", optimumDiskUsagePercentage);
                            return;
                        }
                    }
                }
            } catch (Exception e) {
                // Any failure ends cleaning of this day directory for this log type, and the
                // caller moves on to the next service.
                LOGGER.log(Level.SEVERE, "Exception in deleteing the logtype {0} in the directory {1}", new Object[]{logType, dayDirToCheck});
            }
        }
    }

    /**
     * compares actual disk usage percentage with optimum disk usage
     * percentage.
     *
     * @return true if disk usage is below optimumDiskUsagePercentage,
     * or else false will be returned.
     */
    private static boolean isOptimumDiskUsage() {
        // The comparison is strict, so usage equal to the optimum still counts as too high and
        // keeps cleaning going.
        return IOUtil.getDiskUsagePercentage(logDir) < optimumDiskUsagePercentage;
    }

}
