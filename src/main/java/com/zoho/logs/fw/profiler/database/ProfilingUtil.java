/*
 * Helper statics for the DB profiler: pool statistics read from a ClusterDSPlugin that init
 * obtains reflectively, a live/idle split of tracked connections, and conversion of profiler event
 * durations to milliseconds. The plugin is shared static state, and its readers fall back to fixed
 * values when it is missing.
 */
package com.zoho.logs.fw.profiler.database;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.sas.ds.SASDataSource;
import com.mysql.jdbc.profiler.ProfilerEvent;
import com.zoho.cp.ClusterDSPlugin;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

public class ProfilingUtil {

  private static final Logger LOGGER = Logger.getLogger(ProfilingUtil.class.getName());
  /**
   * Null until init succeeds; readers catch the resulting exceptions and return fallbacks.
   */
  private static ClusterDSPlugin dsPlugin;

  /**
   * Reads the private "dsPlugIn" field of the data source. Any failure, including a data source
   * that is not a SASDataSource, is logged and leaves the plugin unchanged.
   */
  public static void init() {
    try {
      SASDataSource sasDS = (SASDataSource) RelationalAPI.getInstance().getDataSource();
      Field dsPluginField = SASDataSource.class.getDeclaredField("dsPlugIn");
      dsPluginField.setAccessible(Boolean.TRUE);
      dsPlugin = (ClusterDSPlugin) dsPluginField.get(sasDS);

    } catch (Exception e) {
      LOGGER.log(Level.INFO, "Issue in getting DataSourcePlugin...");
    }
  }

  /**
   * Returns 0 on any failure, including when no plugin was obtained.
   */
  public static int getActiveConnection() {
    try {
      return dsPlugin.getInUseConnectionCount();
    } catch (Exception e) {
    }
    return 0;
  }
  
  public static String getCPStats() {
    try {
      return "CP Stats -> Max : " + dsPlugin.getMaxSize() + " Available : " + dsPlugin.getAvailableConnectionCount() + " In Use : " + dsPlugin.getInUseConnectionCount();
    } catch (Exception ne) {
      
    }
    // Fallback text when the plugin is missing or a read fails.
    return " - ";
  }

  /**
   * Splits connections by isActiveConnection, meaning accessed within the last 2 seconds, and logs
   * counts and both lists. Failures are logged only at FINE.
   */
  public static void printConnectionStats(Collection<ConnectionInfo> connections) {
    try {
      LOGGER.log(Level.FINE, "All Connections Size : {0} Map: {1}", new Object[]{connections.size(), connections});
      Collection<ConnectionInfo> frozenConnections = connections.stream().filter(con -> !con.isActiveConnection()).collect(Collectors.toList());
      Collection<ConnectionInfo> liveConnections = connections.stream().filter(ConnectionInfo::isActiveConnection).collect(Collectors.toList());

      LOGGER.log(Level.INFO, "Total Connections Size : {0} Closed/Unused/Frozen DB Connections Size : {1} Live DB Connections Size : {2}   Frozen Connections : {3} Live Connections : {4}",
              new Object[]{connections.size(), frozenConnections.size(), liveConnections.size(), frozenConnections, liveConnections});
    } catch (Exception e) {
      LOGGER.log(Level.FINE, "Exception ",e);
    }
  }

  /**
   * The order of checks matters: "ms" contains both "m" and "s", and "ns", "us" and "µs" contain
   * "s", so each is tested first. For example 2500000 ns gives 2 ms with truncation, and 3 s gives
   * 3000. Units containing neither "s" nor "m" are treated as hours.
   */
  public static long getDurationInMillis(ProfilerEvent pe) {
    String units = pe.getDurationUnits();
    if (units.contains("ms")) {
      return pe.getEventDuration();
    }
    if (units.contains("ns")) {
      return pe.getEventDuration() / 1000000L;
    }
    if (units.contains("us") || units.contains("\u00b5s")) {
      return pe.getEventDuration() / 1000L;
    }
    if (units.contains("s")) {
      return pe.getEventDuration() * 1000L;
    }
    if (units.contains("m")) {
      return pe.getEventDuration() * 60000L;
    }
    return pe.getEventDuration() * 3600000L;
  }
}
