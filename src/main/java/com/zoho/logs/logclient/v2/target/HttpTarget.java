/*
 * Buffers logs as one JSON array in memory and posts the whole batch to the HTTP API. open0 starts
 * the array and resets the counters and the retry budget. send0 appends comma-separated entries
 * and, when size-based rotation is enabled, calls rotate once the buffer reaches the size limit.
 * rotate0 closes the array and posts it, retrying on 5xx responses and on IOException or
 * NullPointerException until the budget is used up. Its finally block always calls close, which
 * drops the buffer and the request, so each opened batch is posted at most once per rotation,
 * successfully or not.
 */
package com.zoho.logs.logclient.v2.target;

import com.zoho.logs.common.exception.LogException;
import com.zoho.logs.common.util.StringUtil;
import com.zoho.logs.common.util.http.CustomHttpResponse;
import com.zoho.logs.logclient.v2.AgentConnectionManager;
import com.zoho.logs.logclient.v2.Util;
import com.zoho.logs.logclient.v2.config.AgentConfig;
import com.zoho.logs.logclient.v2.config.AgentConfigManager;
import com.zoho.logs.logclient.v2.json.ZLMap;
import com.zoho.logs.logclient.v2.key.ProjectServiceLogTypeNames;
import com.zoho.logs.logclient.wrapper.WrappedByteArrayOutputStream;
import com.zoho.logs.shaded.org.apache.hc.client5.http.classic.methods.HttpPost;
import com.zoho.logs.shaded.org.apache.hc.core5.http.ContentType;
import com.zoho.logs.shaded.org.apache.hc.core5.http.io.entity.InputStreamEntity;
import com.zoho.logs.shaded.org.apache.hc.core5.net.URIBuilder;

import java.io.IOException;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This is the class which sends the log to the server.
 */

public class HttpTarget extends Target {

  private static final Logger LOGGER = Logger.getLogger(HttpTarget.class.getName());

  /**
   * Url parameters for the connections are set here.
   */
  public static class Params {
    /**
     * These are the query parameter names that setHttpPost adds; warName is added only when a WAR
     * name is available.
     */
    private static final String WAR_NAME = "warName"; // No I18N
    private static final String SERVICE = "service"; // No I18N
    private static final String APPNAME = "appname"; // No I18N
    private static final String LOGTYPE = "logtype"; // No I18N
  }

  /**
   * Set only by the six-argument constructor, as the given size minus getMaxSizeSupported().
   */
  private long maxTotalSize;
  protected WrappedByteArrayOutputStream stream;
  /**
   * Byte count of the buffer, including the "[" and the commas but not the closing "]".
   */
  protected int messageSize;

  /**
   * Remaining retries for the current batch. open0 restores it from configuredRetryLimit.
   */
  private int retryLimit;
  private int configuredRetryLimit;
  /**
   * Keeps the "]" from being written a second time when rotate0 calls itself to retry.
   */
  private boolean arrayClosed;
  protected int messageCount;
  protected HttpPost post = null;
  protected CustomHttpResponse response;

  public HttpTarget(ProjectServiceLogTypeNames idKey, AgentConfig agentConfig, long rotationTime, TimeUnit timeUnit, long maxTotalSize, int retryLimit) {
    this(idKey, agentConfig, timeUnit.toMillis(rotationTime));
    this.maxTotalSize = maxTotalSize - getMaxSizeSupported();
    this.retryLimit = retryLimit;
    this.configuredRetryLimit = retryLimit;
  }

  public HttpTarget(ProjectServiceLogTypeNames idKey, AgentConfig agentConfig, int retryLimit) {

    // An interval of -1 turns off the size-triggered rotate in send0.
    super(idKey, agentConfig, -1L);
    this.retryLimit = retryLimit;
    this.configuredRetryLimit = retryLimit;
  }

  public HttpTarget(ProjectServiceLogTypeNames idKey, AgentConfig agentConfig, long rotationTimeInMillis) {
    super(idKey, agentConfig, rotationTimeInMillis);
  }

  @Override
  protected void open0() throws IOException {

    stream = new WrappedByteArrayOutputStream(1024 * 256);
    stream.write("[".getBytes());
    // A value of 1 means that only "[" is buffered, which send0 uses to decide whether a comma is
    // needed.
    messageSize = 1;
    messageCount = 0;
    arrayClosed = false;
    retryLimit = configuredRetryLimit;

  }

  @Override
  protected boolean send0(byte[] data, ZLMap log) throws IOException, LogException {

    // For example, after a first 10-byte log the size is 11; a second 10-byte log adds a comma and
    // its bytes, giving 22.
    if (messageSize != 1) {
      stream.write(",".getBytes());
      messageSize++;
    }
    stream.write(data);
    messageCount++;
    messageSize = messageSize + data.length;
    if (checkSize()) {
    	if (rotationIntervalInMillis != -1) {
    		rotate();
    	}
    }
    return true;

  }

  @Override
  protected boolean rotate0() throws IOException {

    int responseCode;

    if (stream == null) {
    	return false;
    }

    try {
      if (!arrayClosed) {
        stream.write("]".getBytes());
        arrayClosed = true;
      }

      if (post == null) {
        setHttpPost();
      }

      // A new entity is built over the buffered bytes on each attempt, so a retry sends the whole
      // batch again.
      InputStreamEntity requestEntity = getstreamEntity();
      
      post.setEntity(requestEntity);
      response = AgentConnectionManager.execute(post);
      responseCode = response.getStatusCode();

      if (response.isSuccess()) {
    	  return true;
      }
      else if ( responseCode >= 500 && responseCode <=599 ) {
    	  	  if( retryLimit != 0 ) {
    	  		  retryLimit--;
    	  		  return rotate0();
    	  	  } else {
    	  		  LOGGER.log(Level.SEVERE, "HttpConnection failed with status {0} - {1} and {2} log messages of size {3} lost during this attempt . ", new Object[] { responseCode, response.getResponseBody(), messageCount, StringUtil.humanReadableByteCount(messageSize) });
    	  		  return false;
    	  	  }
      }
      else
      {
    	  LOGGER.log(Level.SEVERE, "HttpConnection failed with status  {0} - {1} and {2} log messages of size {3} lost during this attempt. ", new Object[] { responseCode, response.getResponseBody(), messageCount, StringUtil.humanReadableByteCount(messageSize) });
    	  return false;
      }



    } catch (NullPointerException | IOException e) {
    	// IOException and NullPointerException share the retry budget used for 5xx responses.
    	if( retryLimit != 0 ) {
    		retryLimit--;
    		return rotate0();
    	} else {
    		LOGGER.log(Level.SEVERE,"Exception {0} in making HttpConnection and so {1} log messages of size {2} lost during this attempt . ", new Object[] { e, messageCount, StringUtil.humanReadableByteCount(messageSize) });
    	}
    }  catch (Exception e) {
        // Any other exception is logged and is not retried.
        LOGGER.log(Level.SEVERE,"Exception {0} in making HttpConnection and so {1} log messages of size {2} lost during this attempt . ", new Object[] { e, messageCount, StringUtil.humanReadableByteCount(messageSize) });
    } finally {
      // close clears stream and post, so the batch is discarded whatever the outcome. After a
      // nested retry, this close finds stream already null and does nothing.
      close();
    }
    return false;
  }

  protected void setHttpPost() throws IOException, LogException{
    URIBuilder builder = new URIBuilder();
    builder.addParameter(HttpTarget.Params.APPNAME, AgentConfigManager.AGENT_CONFIG.getString("project.name"));
    builder.addParameter(HttpTarget.Params.SERVICE, AgentConfigManager.AGENT_CONFIG.getString("service.name"));
    builder.addParameter(HttpTarget.Params.LOGTYPE, idKey.logTypeName);
    if (StringUtil.isNotEmptyOrNull(Util.getWarName())) {
      builder.addParameter(HttpTarget.Params.WAR_NAME, Util.getWarName());
    }
  
    // Fills in the domain and path for the HTTP API; the query parameters above are already set.
    AgentConnectionManager.UrlType.HTTP_API.fillDomainAndPath(builder); 

    post = new HttpPost(builder.toString());
  }



  protected InputStreamEntity getstreamEntity() throws IOException {
    return new InputStreamEntity(stream.toInputStream(), ContentType.APPLICATION_JSON);
  }

  @Override
  public void close() throws IOException {
    if(stream != null) {      
      stream.close();
      post = null;
      stream =null;
    }
  }

  @Override
  public void flush() throws IOException {

  }

  public boolean checkSize() {

    // The batch counts as full at the limit itself, not only above it.
    if (messageSize >= maxTotalSize) {
    	return true;
    }
    return false;
  }

}
