/*
 * Sends each log in its own HTTP POST, with no batching and no retry. send0 appends the data after
 * the "[" that HttpTarget.open0 wrote and calls rotate0 directly. rotate0 closes the JSON array,
 * builds the request once and posts it, and turns any failure into an IOException. Its finally
 * block calls close, which empties the buffer and writes "[" again, leaving the same stream ready
 * for the next log without reopening. The 0 passed to HttpTarget becomes the rotation interval.
 */
package com.zoho.logs.logclient.v2.target;

import com.zoho.logs.common.exception.LogException;
import com.zoho.logs.common.util.StringUtil;
import com.zoho.logs.logclient.util.logging.LoggerUtil;
import com.zoho.logs.logclient.v2.AgentConnectionManager;
import com.zoho.logs.logclient.v2.config.AgentConfig;
import com.zoho.logs.logclient.v2.error.LogAgentErrorCodes;
import com.zoho.logs.logclient.v2.json.ZLMap;
import com.zoho.logs.logclient.v2.key.ProjectServiceLogTypeNames;
import com.zoho.logs.shaded.org.apache.hc.core5.http.io.entity.InputStreamEntity;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class HttpSyncTarget extends HttpTarget {

  private static final Logger LOGGER = Logger.getLogger(HttpSyncTarget.class.getName());

  public HttpSyncTarget(ProjectServiceLogTypeNames idKey, AgentConfig agentConfig) {
    super(idKey, agentConfig, 0);
  }

  @Override
  protected boolean send0(byte[] data, ZLMap log) throws IOException, LogException {

    stream.write(data);
    // The count and size are used only in the failure message. The size covers the data plus the
    // leading "[".
    messageCount =1;
    messageSize =  data.length + 1;
    // This calls rotate0 directly, so the post happens synchronously inside the send.
    rotate0();
    return true;
  }

  @Override
  protected boolean rotate0() throws IOException {
  	
  	if (stream == null) {
  		return false;
  	}
    
    try {
    	stream.write("]".getBytes());
    	
      // The request is built once and kept, because close only resets it and does not clear it.
      if (post == null) {
        setHttpPost();
      }

      InputStreamEntity requestEntity = getstreamEntity();
      post.setEntity(requestEntity);
      response = AgentConnectionManager.execute(post);
      int statusCode = response.getStatusCode();

      // A response that is not a success becomes an IOException; the finally block still resets
      // the buffer, so that log is lost.
      if (!response.isSuccess()) {
    	  LoggerUtil.logPerMinute(LOGGER, Level.WARNING, "HttpConnection failed with status  {0} - {1} and {2} log messages of size {3} lost during this attempt. ", new Object[] { statusCode, response.getResponseBody(), messageCount, StringUtil.humanReadableByteCount(messageSize) }, idKey.toString());

    	  throw new IOException(LogAgentErrorCodes.SEND_FAILURE.toString()+" Logs forwarding via Http targed failed");
      }
      return true;

    } catch (LogException e) {
      // A LogException from building or executing the request is logged at two levels and rethrown
      // as the same IOException used for bad status codes.
      LoggerUtil.logPerMinute(LOGGER, Level.SEVERE, "Exception while forwarding logs via http sync mechanism", e, idKey.toString());
      LoggerUtil.logPerMinute(LOGGER, Level.WARNING, "Exception {0} in making HttpConnection and so a log messages of size {1} lost during this attempt . ",new Object[] { e, StringUtil.humanReadableByteCount(messageSize) }, idKey.toString());
      throw new IOException(LogAgentErrorCodes.SEND_FAILURE.toString()+" Logs forwarding via Http targed failed");
    }finally {
      close();
    
    }
  }

  @Override
  public void close() throws IOException {
    if (stream != null) {
      
    // The buffer is reset in place, not replaced, so stream stays non-null and the next send0 can
    // write straight after the new "[".
    stream.reset();
    stream.write("[".getBytes());
    if (post != null) {
      post.reset();
    }
    	
    }
  }

}
