/*
 * A LogSource that writes each map to the java.util.logging Logger that LocalLoggingManager
 * provides for this idKey.
 */
package com.zoho.logs.logclient.v2.source;

import com.zoho.logs.logclient.v2.json.ZLMap;
import com.zoho.logs.logclient.v2.key.ProjectServiceLogTypeNames;
import com.zoho.logs.logclient.v2.local.LocalLoggingManager;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class LocalLoggingSource extends LogSource {

  private final Logger localLogger;

  public LocalLoggingSource(ProjectServiceLogTypeNames idKey) throws IOException {
    super(idKey);
    this.localLogger = LocalLoggingManager.getLogger(idKey);
  }

  @Override
  protected boolean log0(ZLMap map) {
    // The map is passed as the record parameter with an empty message at SEVERE, and the result is
    // always true.
    this.localLogger.log(Level.SEVERE, "", map);
    return true;
  }
}
