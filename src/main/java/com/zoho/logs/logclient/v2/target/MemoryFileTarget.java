/*
 * Collects a target's output in an in-memory buffer and uploads it as one file on each rotation.
 * getOutputStream starts a fresh buffer, and rotate1 turns that buffer into an input stream,
 * uploads it under the inherited fileName for the idKey's project, service and log type, then
 * drops it. getOutputStream must run before each rotate1, since rotate1 reads the buffer without a
 * null check.
 */
package com.zoho.logs.logclient.v2.target;

import com.zoho.logs.logclient.v2.config.AgentConfig;
import com.zoho.logs.logclient.v2.key.ProjectServiceLogTypeNames;
import com.zoho.logs.logclient.v2.upload.FileUploadAPI;
import com.zoho.logs.logclient.wrapper.WrappedByteArrayOutputStream;
import com.zoho.logs.shaded.org.apache.hc.client5.http.entity.mime.InputStreamBody;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Target File implementation that keeps accumulating in memory before upload at time intervals.
 */
public class MemoryFileTarget extends FileTarget {
    private static final Logger LOGGER = Logger.getLogger(MemoryFileTarget.class.getName());

    private WrappedByteArrayOutputStream bao;


    public MemoryFileTarget(ProjectServiceLogTypeNames idKey, AgentConfig agentConfig, long rotationTime, TimeUnit timeUnit, long maxTotalSize) {
        super(idKey, agentConfig, rotationTime, timeUnit, maxTotalSize);
    }

    public MemoryFileTarget(ProjectServiceLogTypeNames idKey, AgentConfig agentConfig, long rotationIntervalInMillis, long maxTotalSize) {
        super(idKey, agentConfig, rotationIntervalInMillis, maxTotalSize);
    }

    @Override
    protected void open1() {
        //Nothing to do
    }

    @Override
    protected OutputStream getOutputStream(String fileName) {
        // Starts with 256 * 1024 = 262144 bytes of capacity; the fileName argument is not used
        // here.
        bao = new WrappedByteArrayOutputStream(256 * 1024);
        return bao;
    }

    @Override
    protected void rotate1() {
        LOGGER.log(Level.INFO, "Accumulated {0} for {1}.", new Object[]{bao.size(), this});
        InputStream inputStream = bao.toInputStream();

        boolean status = FileUploadAPI.uploadFile(new InputStreamBody(inputStream, fileName), fileName, idKey.projectName, idKey.serviceName, idKey.logTypeName);

        // A failed upload is only logged; its data is not kept, since the buffer is discarded
        // next.
        if (!status) {
            LOGGER.log(Level.SEVERE, "FileUpload failed for {0}.", new Object[]{fileName});
        }
        bao = null;
    }

    @Override
    public int retryTimeInSec() {
        // Used by RetryRunner as the delay between pings while this target is failing.
        return 45;
    }
}
