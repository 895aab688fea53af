/*
 * Converts log records to CSV bytes for a writer. The log type, format and header columns come
 * from the writer's manager header configuration and are read once, at construction. formatHeader
 * returns its input unchanged. formatData passes non-empty input to FormatAPI with those columns
 * and a shared time-format manipulator; empty input and any conversion failure both return the
 * original bytes.
 */
package com.zoho.logs.manager.writer;

import com.zoho.logs.common.util.StringUtil;
import com.zoho.logs.logclient.format.FormatAPI;
import com.zoho.logs.logclient.util.LogTypes;
import com.zoho.logs.logclient.util.logging.LoggerUtil;
import com.zoho.logs.manager.LogHeaderConf;
import com.zoho.logs.manager.format.TimeFormatManipulator;
import com.zoho.logs.common.util.ServerIdentifier;

import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CSVLogDataFormatter implements LogDataFormatter {
    private static final Logger LOGGER = Logger.getLogger(CSVLogDataFormatter.class.getName());
    private String logTypeName;
    private FormatAPI.FORMAT format;
    private List<String> headerList;
    /**
     * Static, so every formatter instance uses this one manipulator.
     */
    private static final TimeFormatManipulator MANIPULATOR = new TimeFormatManipulator();
    public CSVLogDataFormatter(LogWriter logWriter) {
        LOGGER.log(Level.INFO, "CSVLogDataFormatter constructor called with LogWriter {0}", logWriter);
        LogHeaderConf headerConf = logWriter.getLogManager().getLogHeaderConf();
        logTypeName = headerConf.getLogType();
        format = headerConf.getLogFormat();
        // The log type's default header list is used in multi-master mode or when no header is
        // configured. Otherwise the configured header is split on single spaces, so "time level
        // msg" gives three columns.
        if ((ServerIdentifier.isMultiMaster()) || (StringUtil.isEmptyOrNull(headerConf.getHeader()))) {
            headerList = LogTypes.getHeaderList(logTypeName);
        } else {
            headerList = Arrays.asList(headerConf.getHeader().split(" "));
        }

    }
    @Override
    public byte[] formatHeader(byte[] logData)
    {
        return logData;
    }
    @Override
    public byte[] formatData(byte[] logData) {
        LOGGER.log(Level.FINER,"ProtoLogData (Object)to be converted into CSV is {0}",logData);
        try {
            if (logData.length == 0) {
                return logData;
            }
            return ((String)FormatAPI.getDataFromJSON(logData, FormatAPI.FORMAT.CSV, headerList,MANIPULATOR,logTypeName)).getBytes();
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE,"Unable to format data from proto to csv.{0}",new LoggerUtil.StringByteArrayWrapper(logData));
            return logData;
        }
    }

}
