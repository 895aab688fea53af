/*
 * Command-line checker that reports corruption in queue data files. main sends this class's log
 * records to checkerlogs/checkerlogs.txt in append mode and then calls checkQueueFiles. For a
 * directory, that method recurses once per entry, passing the root and the entry name. For a file,
 * it reads the file with ReadCorruptedFile and logs either the corrupted position and detail or
 * the returned message.
 */
package com.zoho.logs.manager.queue.mmap;

import com.zoho.logs.common.jsonorg.JSONArray;
import com.zoho.logs.common.jsonorg.JSONObject;
import com.zoho.logs.manager.LogHeaderConf;

import java.io.File;
import java.util.Iterator;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

public class MmapQueueFileChecker {
    private static final Logger LOGGER = Logger.getLogger(MmapQueueFileChecker.class.getName());

    public static void main(String[] args) throws Exception {
        // Resolved against the working directory, so the log location depends on where the tool is
        // started.
        File logfile = new File("checkerlogs");
        if (!logfile.exists() || !logfile.isDirectory()) {
            logfile.mkdir();
        }

        // The true flag appends, so repeated runs add to one log instead of replacing it.
        Handler fh = new FileHandler(logfile.getAbsolutePath() + "/checkerlogs.txt", true);
        Formatter formatter = new SimpleFormatter();
        fh.setFormatter(formatter);
        LOGGER.addHandler(fh);
        checkQueueFiles(args);
    }

    private static void checkQueueFiles(String[] args) throws Exception {
        // args[0] stays the root on every recursive call; args[1], when present, is a name under
        // that root.
        String dir = args[0];
        String file = null;
        if (args.length == 2) {
            file = args[1];
        }
        File dirFile;
        if (file == null) {
            dirFile = new File(dir);
        } else {
            dirFile = new File(dir + "/" + file);
        }


        // A path that is not a directory, including one that does not exist, falls through to the
        // file branch.
        if (dirFile.isDirectory()) {
            // Skips .meta, .corrupted and .del entries and the "deleted" folders, so only data files are checked.
            String[] files = dirFile.list((parentDir, name) -> !name.endsWith(".meta") && !name.endsWith(".corrupted") && !name.endsWith(".del") && !name.equals("deleted"));
            // Directories and files take the same recursive call, and the directory check at the
            // top picks the branch.
            for (int i = 0; i < files.length; i++) {
                File child = new File(dir + "/" + files[i]);
                if (child.isDirectory()) {
                    checkQueueFiles(new String[]{dir, child.getName()});
                } else {
                    checkQueueFiles(new String[]{dir, child.getName()});
                }
            }
        }

        else {
        	
        	ReadCorruptedFile rc = new ReadCorruptedFile ();
            // Only messages under "NON_CORRUPTED_MESSAGES" are examined. A healthy file comes back
            // as {"Message":"File is not corrupted"} without them.
            JSONObject object = rc.getMessages (args[0], file, 100, null, false);
            // A missing key gives an empty array, so the count in the log and the loop below both
            // work with zero messages.
            JSONArray content = object.has("NON_CORRUPTED_MESSAGES") ? (JSONArray) object.get("NON_CORRUPTED_MESSAGES") : new JSONArray();
            if (object.has("CORRUPTION_IN")) {
                // The message count is how many messages were read before the corruption point.
                LOGGER.log(Level.SEVERE, "{0} is corrupted at position {1} after {2} messages: {3}", new Object[]{dirFile.getPath(), object.get("CORRUPTED_POSITION"), content.length(), object.get("CORRUPTION_IN")});
            } else {
                LOGGER.log(Level.INFO, "{0} : {1}", new Object[]{dirFile.getPath(), object.get("Message")});
            }
            
            // Each entry maps header keys to message bytes; when several keys have five parts, the
            // last one read overwrites the earlier values in headerConf.
            for (int i = 0; i < content.length(); i++) {
                JSONObject keyAndMessage = content.getJSONObject(i);
                LogHeaderConf headerConf = new LogHeaderConf();
                Iterator<String> keys = keyAndMessage.keys();
                byte[] bs = null;
                while (keys.hasNext()) {
                    String key = keys.next();
                    // A header key splits on "_" into at least five parts: service, app IP,
                    // account, log type and org id. Syslog records (key "1") have none.
                    String[] keyArray = key.split("_");
                    if (keyArray.length < 5) {
                        continue;
                    }
                    headerConf.setServiceName(keyArray[0]);
                    headerConf.setAppIpAddress(keyArray[1]);
                    headerConf.setAccount(keyArray[2]);
                    headerConf.setLogType(keyArray[3]);
                    headerConf.setOrgId(keyArray[4]);
                    bs = (byte[]) (byte[]) keyAndMessage.get(key);
                }
            }


            LOGGER.log(Level.INFO, "check finished for for {0}", dirFile.getPath());
        }
    }

    /**
     * Logs a SEVERE line only when the values differ ignoring case; value1 must not be null.
     */
    private static void printerror(String value1, String value2, String uniqueKey, String dirFile) {
        if (!value1.equalsIgnoreCase(value2)) {
            LOGGER.log(Level.SEVERE, "{0} is mixed. unique key is {1}. Value in headerconf:{2} , value in proto or full message {3}", new Object[]{dirFile, uniqueKey, value1, value2});
        }
    }
}
