/*
 * Prepares log records as JSON, using the header columns, log type and format from the manager's
 * header configuration. Each constructor reaches that configuration through a manager, a reader or
 * a writer and passes it to init. formatData returns input already in JSON format unchanged and
 * converts anything else from space-delimited CSV using the lower-cased columns. On failure it
 * logs the record with its service, app IP and log type and returns null.
 */
package com.zoho.logs.manager.writer;

import com.zoho.logs.logclient.format.FormatAPI;
import com.zoho.logs.manager.LogHeaderConf;
import com.zoho.logs.manager.LogManager;
import com.zoho.logs.manager.reader.LogReader;

import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class JSONLogDataFormatter implements LogDataFormatter {
    private static final Logger LOGGER = Logger.getLogger(JSONLogDataFormatter.class.getName());
    private String logTypeName;
    private FormatAPI.FORMAT format = null;
    private List<String> headerList;
    private String service;
    private String appip;
    public JSONLogDataFormatter(LogManager logManager) throws Exception {
        LOGGER.log(Level.FINE, "JSONLogDataFormatter constructor called with LogManager {0}", logManager);
        LogHeaderConf headerConf = logManager.getLogHeaderConf();
        init(headerConf);
    }

    public JSONLogDataFormatter(LogReader logReader) throws Exception {
        LOGGER.log(Level.FINE, "JSONLogDataFormatter constructor called with LogReader {0}", logReader);
        LogHeaderConf headerConf = logReader.getLogManager().getLogHeaderConf();
        init(headerConf);
    }

    public JSONLogDataFormatter(LogWriter logWriter) throws Exception {
        LOGGER.log(Level.FINE, "JSONLogDataFormatter constructor called with LogWriter {0}", logWriter);
        LogHeaderConf headerConf = logWriter.getLogManager().getLogHeaderConf();
        init(headerConf);
    }

    private void init(LogHeaderConf headerConf){
        String headerStr = headerConf.getHeader();
        // Header names are lower-cased before splitting on single spaces, so "Time Level" becomes
        // [time, level]. The header string must be non-null, since toLowerCase is called on it
        // directly.
        headerList = Arrays.asList(headerStr.toLowerCase().split(" "));
        LOGGER.log(Level.INFO, "{0} header list for json conversion is:{1}", new Object[]{headerConf.getUniqueKey(), headerList});
        logTypeName = headerConf.getLogType();
        format = headerConf.getLogFormat();
        // Service and app IP are used only in the failure message in formatData.
        service=headerConf.getServiceName();
        appip=headerConf.getAppIpAddress();
    }

    @Override
    public byte[] formatHeader(byte[] logData)
    {
        return logData;
    }

    @Override
    public byte[] formatData(byte[] logData) {
        try {

            if (format == FormatAPI.FORMAT.JSON) {
                return logData;
            }
            // The space delimiter matches the one used to split the header into columns.
            return FormatAPI.getDataFromCSV(new String(logData), headerList, ' ', false, logTypeName).toByteArray();

        } catch (Exception e)
        {
            LOGGER.log(Level.WARNING,"Exception while formatting data Message:"+new String(logData)+" ,"+"service:"+service+", appip "+appip+",logtype "+logTypeName,e);
        }
        // Reached only after an exception, so a failed conversion yields null rather than the
        // input bytes.
        return null;
    }
}
