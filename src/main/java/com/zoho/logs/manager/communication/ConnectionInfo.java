/*
 * Holds per-connection state: the channel, its port operation, a display string, an optional SSL
 * engine and the sizing state behind each read buffer's size. On a multi-master server the
 * constructor also registers a TCP connection in a static cache, from which an hourly task logs
 * its buffer-size histogram and drops entries whose channel has closed. init sets the channel
 * non-blocking and, for TCP with an SSL context, completes the server handshake. getSize and
 * setDataSize alternate: each recorded data size feeds the next size from the port's allocator.
 */
package com.zoho.logs.manager.communication;

import com.zoho.logs.common.cache.CacheFactory;
import com.zoho.logs.common.cache.CacheName;
import com.zoho.logs.logclient.v2.LogAPI;
import com.zoho.logs.logclient.v2.json.ZLMap;
import com.zoho.logs.common.exception.LogManagerException;
import com.zoho.logs.manager.util.SSLUtil;
import com.zoho.logs.common.util.ServerIdentifier;
import com.zoho.logs.shaded.com.codahale.metrics.Histogram;
import com.zoho.logs.shaded.com.codahale.metrics.UniformReservoir;
import com.zoho.logs.shaded.com.github.benmanes.caffeine.cache.Cache;

import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLEngine;

public class ConnectionInfo
{
    private static final Logger LOGGER = Logger.getLogger(ConnectionInfo.class.getName());

    private LogChannel logChannel;
    private PortOperation portOperation;

    private String displayStr;
    private String hostAddress;
    /**
     * For multi-master TCP reads this holds a map with the log processor under the key
     * logProcessor.
     */
    private Object obj;
    private int initialSize;
    private int allocSize;
    /**
     * Stays -1 until the first setDataSize; until then getSize returns initialSize.
     */
    private int dataSize = -1;
    private SSLEngine engine = null;
    private String remoteAddress = null;
    private Histogram connByteBufferSizeHistogram;
    private boolean isMMTCPConnector = false;
    private String workerThreadName;
    /**
     * Keyed by host:port display string, so a later connection with the same key replaces the
     * earlier entry; entries are written only in the constructor and expire an hour after that
     * write.
     */
    private static final Cache<String, ConnectionInfo> CONNECTION_STATS = CacheFactory.newCache(new CacheName(ConnectionInfo.class,"TCPConnectionStats")).expireAfterWrite(1, TimeUnit.HOURS).build();
    private static ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
    /**
     * Logs each cached connection's metrics and invalidates entries whose channel is no longer
     * open; runs on the single scheduled thread, first at class load and then hourly.
     */
    private static Runnable logTCPConnectionStats = new Runnable() {
        @Override
        public void run() {
            if(CONNECTION_STATS.estimatedSize() > 0) {
                LOGGER.log(Level.FINE, "Logging Connection Info Stats");
                for (Map.Entry<String, ConnectionInfo> entry : CONNECTION_STATS.asMap().entrySet()) {
                    ConnectionInfo connInfo = entry.getValue();
                    connInfo.logMetrics();
                    if (!connInfo.getLogChannel().isOpen()) {
                        LOGGER.log(Level.INFO, "Removing stale connection stats for {0}", entry.getKey());
                        CONNECTION_STATS.invalidate(entry.getKey());
                    }
                }
            }
        }
    };

    static{
        executor.scheduleAtFixedRate(logTCPConnectionStats, 0, 1, TimeUnit.HOURS);
    }

    public ConnectionInfo(LogChannel lChannel, PortOperation portOperation) throws Exception{
        this.logChannel = lChannel;
        if(portOperation.isUDPConnectionProcessor()){
            this.displayStr = "UDP Packet";
        }else{
            // Only TCP channels supply a remote address; UDP keeps a fixed display string and a
            // null hostAddress.
            InetSocketAddress remoteAddress = (InetSocketAddress)logChannel.getRemoteAddress();
            this.displayStr = remoteAddress.getHostString() + ":" + remoteAddress.getPort();
            this.hostAddress = remoteAddress.getAddress().getHostAddress();
            if(ServerIdentifier.isMultiMaster() && !portOperation.isUDPConnectionProcessor()){
                isMMTCPConnector = true;
                connByteBufferSizeHistogram = new Histogram(new UniformReservoir());
                CONNECTION_STATS.put(this.displayStr, this);
            }
        }

        this.portOperation = portOperation;
        // 0 when the port has no allocator.
        this.initialSize = portOperation.getPortOptions().isAllocatorAvailable() ? portOperation.getPortOptions().getAllocator().getInitialAppBufferSize() : 0;
    }

    public void init() throws Exception{
        LOGGER.log(Level.INFO, "Going to process for {0}", displayStr);
        this.logChannel.configureBlocking(false);
        if(!portOperation.isUDPConnectionProcessor() && portOperation.getPortOptions().getSSLContext()!= null) {
            this.engine = SSLUtil.createServerSSLEngine(portOperation.getPortOptions().getSSLContext());
            this.engine.beginHandshake();
            boolean handshakeStatus = SSLUtil.doServerHandshake(logChannel, engine, displayStr);
            if (!handshakeStatus){
                throw new LogManagerException(LogManagerException.LogManagerErrorCodes.SSL_HANDSHAKE_FAILURE, "SSL Handshake failure");
            }
        }
    }

    public String getDisplayStr(){
        return this.displayStr;
    }

    public String getHostAddress(){
        return this.hostAddress;
    }

    public LogChannel getLogChannel(){
        return logChannel;
    }

    public SSLEngine getSSLEngine(){
        return engine;
    }

    public void setObj(Object obj){
        this.obj = obj;
    }

    public Object getObj(){
        return obj;
    }

    public int getSize()
    {
        if(this.dataSize == -1){
            allocSize = this.initialSize;
            LOGGER.log(Level.FINE, "{0} Initial Buffer Size to be returned is {1}", new Object[]{this.displayStr, this.initialSize});
            return initialSize;
        }
        // Example: the first call returns initialSize and sets allocSize to it; after
        // setDataSize(n) the next call asks the allocator with (allocSize, n) and keeps the answer
        // as allocSize for the call after.
        int sizeToRet = this.portOperation.getPortOptions().getAllocator().getAppBufferSize(this.allocSize, this.dataSize);
        LOGGER.log(Level.FINE, "Alloc Size {0} Data Size {1}, new Alloc Size {2}", new Object[]{this.allocSize,this.dataSize, sizeToRet});
        this.allocSize = sizeToRet;
        return sizeToRet;
    }

    public void setDataSize(int dataSize)
    {
        this.dataSize = dataSize;
        markMetrics();
    }

    public void setRemoteAddress(String remoteAddress){
        this.remoteAddress = remoteAddress;
    }

    public String getRemoteAddress(){
        return this.remoteAddress;
    }

    public PortOperation getPortOperationObj(){
        return portOperation;
    }

    /**
     * Only multi-master TCP connections have a histogram; the last thread to record a size becomes
     * the metric's name.
     */
    private void markMetrics(){
        if(isMMTCPConnector) {
            this.connByteBufferSizeHistogram.update(this.dataSize);
            this.workerThreadName = Thread.currentThread().getName();
        }
    }

    public void logMetrics(){
        try{
            // Nothing is logged for a connection with no recorded reads.
            if(connByteBufferSizeHistogram.getCount() <= 0)
                return;
            ZLMap zlmap = new ZLMap();
            LogAPI.populateHistogram(this.connByteBufferSizeHistogram, zlmap);
            zlmap.put("group", "ByteBuffer");
            zlmap.put("type", "Connection Buffer Size");
            zlmap.put("name", this.workerThreadName);
            zlmap.put("id", this.portOperation.getPortOptions().getPort());
            zlmap.put("_zl_custom_tag1", this.hostAddress);
            zlmap.put("_zl_custom_tag2", this.displayStr);
            LogAPI.log("metricbeat", zlmap);
        }catch(Exception e){
            LOGGER.log(Level.WARNING, "Exception occured when logging Connection histogram metrics", e);
        }
    }

    public void removeStats(){
        // Only multi-master TCP connections were put in the cache, so others have nothing to
        // remove.
        if(this.isMMTCPConnector){
            CONNECTION_STATS.invalidate(this.displayStr);
        }
    }
}
