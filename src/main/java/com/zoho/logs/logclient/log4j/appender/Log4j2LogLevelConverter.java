/*
 * Translates between Log4j2 and java.util.logging levels using two immutable maps, built once from
 * a single list of pairs, with fixed fallbacks for levels not in the list.
 */
package com.zoho.logs.logclient.log4j.appender;

import com.zoho.logs.common.util.containers.Tuple;
import com.zoho.logs.shaded.com.google.common.collect.ImmutableMap;
import com.zoho.logs.shaded.com.google.common.collect.Lists;
import com.zoho.logs.shaded.com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;
import java.util.logging.Level;

public class Log4j2LogLevelConverter {
    
    private static final Map<org.apache.logging.log4j.Level, java.util.logging.Level> LOG4J2_VS_JUL;
    private static final Map<java.util.logging.Level, org.apache.logging.log4j.Level > JUL_VS_LOG4J2;
    
    static {
        // Order matters: each map keeps the last pair written for a repeated key.
        List<Tuple<java.util.logging.Level, org.apache.logging.log4j.Level>> julVsLog4j2Temp = Lists.newArrayList();
        julVsLog4j2Temp.add(Tuple.newTuple(java.util.logging.Level.OFF,         org.apache.logging.log4j.Level.OFF  ));
        // Both FATAL and ERROR map to SEVERE; since later puts overwrite earlier ones, SEVERE
        // converts back to ERROR, never FATAL.
        julVsLog4j2Temp.add(Tuple.newTuple(java.util.logging.Level.SEVERE,      org.apache.logging.log4j.Level.FATAL));
        julVsLog4j2Temp.add(Tuple.newTuple(java.util.logging.Level.SEVERE,      org.apache.logging.log4j.Level.ERROR));
        julVsLog4j2Temp.add(Tuple.newTuple(java.util.logging.Level.WARNING,     org.apache.logging.log4j.Level.WARN ));
        julVsLog4j2Temp.add(Tuple.newTuple(java.util.logging.Level.INFO,        org.apache.logging.log4j.Level.INFO ));
        julVsLog4j2Temp.add(Tuple.newTuple(java.util.logging.Level.FINE,        org.apache.logging.log4j.Level.DEBUG));
        // Likewise TRACE is listed twice, so TRACE converts to FINEST, while FINER and FINEST both
        // convert to TRACE.
        julVsLog4j2Temp.add(Tuple.newTuple(java.util.logging.Level.FINER,       org.apache.logging.log4j.Level.TRACE));
        julVsLog4j2Temp.add(Tuple.newTuple(java.util.logging.Level.FINEST,      org.apache.logging.log4j.Level.TRACE));
        julVsLog4j2Temp.add(Tuple.newTuple(java.util.logging.Level.ALL,         org.apache.logging.log4j.Level.ALL  ));
        
        Map<org.apache.logging.log4j.Level, java.util.logging.Level> julVsLog4jTemp = Maps.newHashMapWithExpectedSize(julVsLog4j2Temp.size());
        julVsLog4j2Temp.forEach(entry -> julVsLog4jTemp.put(entry.t2, entry.t1));
        LOG4J2_VS_JUL = ImmutableMap.copyOf(julVsLog4jTemp);
        
        Map<java.util.logging.Level, org.apache.logging.log4j.Level> JULVsTemp = Maps.newHashMapWithExpectedSize(julVsLog4j2Temp.size());
        julVsLog4j2Temp.forEach(entry -> JULVsTemp.put(entry.t1, entry.t2));
        JUL_VS_LOG4J2 = ImmutableMap.copyOf(JULVsTemp);
    }
    
    static Level toJUL(org.apache.logging.log4j.Level log4jLevel) {
        // Levels outside the list, such as a custom Log4j2 level, become FINE.
        return LOG4J2_VS_JUL.getOrDefault(log4jLevel, Level.FINE);
    }
    static org.apache.logging.log4j.Level toLog4j2(java.util.logging.Level julLevel) {
        // JUL levels outside the list, such as CONFIG, become DEBUG.
        return JUL_VS_LOG4J2.getOrDefault(julLevel, org.apache.logging.log4j.Level.DEBUG);
    }

}
