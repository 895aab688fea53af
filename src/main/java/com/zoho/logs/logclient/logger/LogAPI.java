package com.zoho.logs.logclient.logger;

import com.zoho.logs.common.jsonorg.JSONObject;
import com.zoho.logs.logclient.v2.target.SimpleTarget;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * The first client API, left for the log server's own records: each record goes as one JSON
 * datagram, with its log type, service and org id, to the syslog forwarder's UDP port.
 */
public class LogAPI {

  private final Forwarder forwarder;
  private final String orgId;

  public LogAPI(String host, int port, String orgId) throws IOException {
    this.forwarder = new Forwarder(host, port);
    this.orgId = orgId;
  }

  public Forwarder getForwarder() {
    return forwarder;
  }

  public void log(String logType, String service, JSONObject json, String format) throws IOException {
    json.put(LogAPIConstants.LOGTYPE_KEY, logType);
    json.put(LogAPIConstants.SERVICE_KEY, service);
    json.put(LogAPIConstants.ORG_ID_KEY, orgId);
    if (format != null) {
      json.put(LogAPIConstants.FORMAT_ID, format);
    }
    forwarder.send(json.toString());
  }

  public static class Forwarder {

    public final String host;
    public final int port;
    private final SimpleTarget target;

    Forwarder(String host, int port) throws IOException {
      this.host = host;
      this.port = port;
      this.target = new SimpleTarget(host, port);
    }

    void send(String message) throws IOException {
      target.send(message.getBytes(StandardCharsets.UTF_8));
    }
  }
}
