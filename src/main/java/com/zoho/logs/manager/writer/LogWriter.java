/*
 * Base for log writers. It holds the manager and writer configuration, rotation timing, header
 * state, an optional data formatter, secondary writers and a registry for failed data.
 * writeLogData is the entry path: on first use it opens the writer and writes the header record,
 * switches to discarding if the service name is invalid, and otherwise hands the entry to the
 * subclass's write. open aligns lastRotatedTime to the configured day, hour or minute boundary.
 * isRotationNeeded compares the time since then with LogManagerUtil's rotate interval.
 */
package com.zoho.logs.manager.writer;

import com.zoho.logs.common.date.DateTimeUtil;
import com.zoho.logs.common.date.StartDateTimeUtil;
import com.zoho.logs.common.exception.LogException;
import com.zoho.logs.common.util.ByteUtil;
import com.zoho.logs.common.util.StringUtil;
import com.zoho.logs.logclient.util.logging.LoggerUtil;
import com.zoho.logs.manager.LogManager;
import com.zoho.logs.common.exception.LogManagerException;
import com.zoho.logs.manager.LogManagerUtil;
import com.zoho.logs.manager.LogWriterHandlerUtil;
import com.zoho.logs.manager.LogWriterRegistry;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class LogWriter
{

    
    /**
     * The logger is named after LogWriterHandlerUtil, so its output is configured under that name.
     */
    private static final Logger LOGGER = Logger.getLogger(LogWriterHandlerUtil.class.getName());
    
    protected static final int DEFAULT_BUFFER_SIZE = 2*1024 * 1024;
    protected static final int DEFAULT_BUFFER_THRESHOLD = 2048;
    protected boolean rotating = false;
    private boolean isRetrying = false;
    private byte[] dummyPacket = ByteUtil.DUMMY_BYTE;
    private List<LogWriter> secondaryLogWriters = new ArrayList<LogWriter>();
    private LogDataFormatter dataFormatter;
    /**
     * Set when writeLogData sees INVALID_SERVICE_NAME and never cleared here; from then on entries
     * are skipped and rotation is never reported as needed.
     */
    private boolean isMessageDiscardNeeded = false;
    
    protected boolean isHeaderWritten = false;
    /**
     * Starts at construction time; open replaces it with an aligned boundary when day, hour or
     * minute rotation is configured.
     */
    protected long lastRotatedTime = DateTimeUtil.getCurrentTimeMillis();
    protected String uniqueKey = null;
    protected LogManager logManager;
    protected WriterConf writerConf;
    protected boolean openComplete = false;
    protected LogWriterRegistry registry = null;

    public LogWriter(LogManager logManager, WriterConf writerConf)
    {
        this.logManager = logManager;
        this.writerConf = writerConf;
    }

    public boolean isRotationNeeded() throws Exception 
   {
        if(isMessageDiscardNeeded) { return false; }
        long currentTime = DateTimeUtil.getCurrentTimeMillis();
        long lastRotatedTime = this.getLastRotatedTime();
        long rotateTimeDiff = (currentTime - lastRotatedTime);
        // Due only when the elapsed time strictly exceeds the interval: with a 60000 ms interval,
        // 60000 ms elapsed is not due but 60001 is.
        boolean isTimeToRotate = (LogManagerUtil.getRotateTimeInMillis(this) < rotateTimeDiff);
        return isTimeToRotate;
    }

    public void setRetryStatus(boolean retryStatus){
        isRetrying = retryStatus;
    }

    public boolean getRetryStatus(){
        return isRetrying;
    }

    public void setDataFormatter(LogDataFormatter dataFormatter) {
        this.dataFormatter = dataFormatter;
    }

    public LogDataFormatter getDataFormatter() {
        return dataFormatter;
    }

    /**
     * @return the manager
     */
    public LogManager getLogManager()
    {
        return logManager;
    }

    /**
     * @return the writerConf
     */
    public WriterConf getWriterConf()
    {
        return writerConf;
    }
    
    /**
     * Throws ClassCastException when writerConf is not a SocketWriterConf.
     */
    public SocketWriterConf getSocketWriterConf() {
      return (SocketWriterConf)writerConf;
    }
    
    public int rotate() throws Exception
    {
     return 4;
    }
    
    public static byte[] getBytes(Object data)
    {
        byte[] logdata;
        if (data instanceof byte[])
        {
            logdata = (byte[]) data;
        }
        else
        {
            // Other data goes through String.valueOf, so null becomes the bytes of "null", encoded
            // in the platform default charset.
            logdata = String.valueOf(data).getBytes();
        }
        return logdata;
    }
    
    public static String getString(Object data)
    {
        if (data instanceof byte[])
        {
            return new String((byte[]) data);
        }
        else
        {
            return String.valueOf(data);
        }
    }
    
    public byte[] getFirstLogRecord() throws Exception
    {
        return logManager.getLogHeaderConf().getFirstLogRecord();
    }
    
    public void writeHeader(byte[] entry) throws Exception
    {
        write(entry);
    }
    
    public String getName()
    {
        return StringUtil.getLastPart(this.getClass().getName(), ".");
    }
    
    public String getUniqueKey()
    {
        if (uniqueKey == null)
        {
            // Built once and cached, so later changes to the header configuration's key are not
            // picked up.
            uniqueKey = getName() + "_" + this.getLogManager().getLogHeaderConf().getUniqueKey();
        }
        return uniqueKey;
    }
    
    public void removeCleanupLogs() {
    }
    
    public boolean isRetrySupported()
    {
      return false;
    }
    
    public void addSecondaryLogWriter(LogWriter logWriter)
    {
        secondaryLogWriters.add(logWriter);
    }
    
    public int getSecondaryWritersCount()
    {
        return secondaryLogWriters.size();
    }
    
    public LogWriter getSecondLogWriterByIndex(int index)
    {
        return secondaryLogWriters.get(index);
    }
    
    public boolean isDummyPacketToBeSend()
    {
        return false;
    }
    
    public void setLastRotatedTime(long lastRotatedTime)
    {
        this.lastRotatedTime = lastRotatedTime;
    }

    public long getLastRotatedTime()
    {
        return this.lastRotatedTime;
    }
    
    public abstract boolean isRotateSupported();
    
    public int writeLogData(byte[] entry, String uniqKey) throws Exception
    {
        if (!isHeaderWritten())
        {
            try
            {
                // Both open and the header write repeat on each call until the header is marked
                // written.
                open();
                writeHeader();
            }
            catch (LogException e)
            {
              // Only INVALID_SERVICE_NAME is absorbed: the header is marked written so setup is
              // not retried, and every later entry is discarded. Other exceptions propagate.
              if(e.getErrorCode().equals(LogManagerException.LogManagerErrorCodes.INVALID_SERVICE_NAME)){
                isMessageDiscardNeeded = true;
                setHeaderWritten(true);
              } else {
                throw e;
              }
            }
        }
        if (isMessageDiscardNeeded) {
          LoggerUtil.logPerMinute(LOGGER, Level.INFO, "message discarded for " + logManager.getLogHeaderConf().getUniqueKey(), logManager.getLogHeaderConf().getUniqueKey());
          // A discarded entry reports the normal success status: 1 for an LB queue, otherwise 2.
          return getWriteSuccessStatus();
        }
        return write(entry, uniqKey);
    }

    protected int write(byte[] entry, String uniqKey) throws Exception
    {
        return write(entry);
    }

    public abstract int write(byte[] entry) throws Exception;

    public abstract void close() throws Exception;

    public abstract void flush() throws Exception;

    public void close(Exception e) throws Exception
    {
        close();
    }

    public void open() throws Exception
    {
        // Only the first matching mode applies, checked as day, then hour, then minute; with none
        // set, lastRotatedTime keeps its earlier value.
        if (getWriterConf().isDayRotation())
        {
            lastRotatedTime = StartDateTimeUtil.getDayStartTime();
        }
        else if (getWriterConf().isHourRotation())
        {
            int currentHour = DateTimeUtil.getCurrentHourOnly();
            lastRotatedTime = getFirstRotationTime(currentHour);
        }
        else if (getWriterConf().isMinuteRotation())
        {
            int currentMin = DateTimeUtil.getCurrentMinuteOnly();
            lastRotatedTime = getFirstRotationTime(currentMin);
        }
        openComplete = true;
    }
    
    public void open(boolean rename) throws Exception
    {
        open();
    }
    
    // Aligns the last rotation time to the most recent multiple of the rotate interval.
    private long getFirstRotationTime(int time){
        long rotationTime = 0L;
        // Example: hour rotation with rotate time 6 at 14:xx gives rem = 14 % 6 = 2, so the result
        // is the 14:00 start minus 2 hours, which is 12:00. A rotate time of 0 throws
        // ArithmeticException.
        int rem = time % writerConf.getRotateTime();
        if (getWriterConf().isHourRotation()){
            long hourStartTime = StartDateTimeUtil.getCurrentHourStartTime();
            if(rem == 0){
                rotationTime = hourStartTime;
            } else {
                rotationTime = (hourStartTime - (rem * 60 * 60 * 1000L));
            }
        } else if(getWriterConf().isMinuteRotation()){
            long minStartTime = StartDateTimeUtil.getCurrentMinuteStartTime();
            if(rem == 0){
                rotationTime = minStartTime;
            } else {
                rotationTime = (minStartTime - (rem * 60 * 1000L));
            }
        }
        return rotationTime;
    }

    public byte[] getDummyPacket()
    {
        return dummyPacket;
    }

    public void writeHeader() throws Exception
    {
        byte[] firstRecord = getFirstLogRecord();
        // The first record passes through LogManager.formatData with the header flag set before
        // the subclass's writeHeader(byte[]) gets it.
        firstRecord = LogManager.formatData(this,firstRecord,true); // HeaderRecord
        // Cleared first and set only after writeHeader returns, so an exception leaves the header
        // unwritten and the next writeLogData tries again.
        isHeaderWritten = false;
        writeHeader(firstRecord);
        setHeaderWritten(true);
    }
    
    public boolean isHeaderWritten()
    {
        return isHeaderWritten;
    }

    public void setHeaderWritten(boolean isHeaderWritten)
    {
        this.isHeaderWritten = isHeaderWritten;
    }
    
    public int getWriteSuccessStatus(){
        if(logManager.isLBQueue()){
            return 1; 
        }
        return 2;
    }

    /**
     * @return the openComplete
     */
    public boolean isWriterOpened()
    {
        return openComplete;
    }
    
    public void setRegistry(LogWriterRegistry registry)
    {
        this.registry = registry;
    }

    public void addFailedData(byte[] logData)
    {
        if (registry != null)
        {
            registry.setFailedLogData(logData);
        }
    }
}
