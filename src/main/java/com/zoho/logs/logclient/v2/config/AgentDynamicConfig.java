/*
 * Holds the agent settings sent by the log server, as public fields that Jackson fills from JSON.
 * Field initializers act as defaults for keys the JSON leaves out. Two helpers hand out
 * file-upload addresses and per-log-type topics in turn: each builds a RoundRobinList from its
 * source list on the first call and reuses it on later calls. Nested types hold per-log-type
 * settings, log-level change entries and a notification payload whose concrete subclass is written
 * to and read from JSON through an "@class" property.
 */
package com.zoho.logs.logclient.v2.config;

import com.zoho.logs.common.util.collection.RoundRobinList;
import com.zoho.logs.logclient.containers.IPAddressAndPort;
import com.zoho.logs.logclient.containers.TopicAndPartition;
import com.zoho.logs.shaded.com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.zoho.logs.shaded.com.google.common.collect.Maps;
import com.zoho.logs.shaded.com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AgentDynamicConfig {

    public String logserverDomain = null;
    public String orgName;
    public String serviceName;
    public long orgID;
    public long serviceID;
    public Map<String, LogTypeInfo> logTypeNameVsLogTypeInfo;
    public AgentConfig.TransportMechanism globalTransportOverride;
    public AgentConfig.CompressionType globalCompressionOverride;
    /**
     * Jackson creates the object through the implicit no-argument constructor, so this 70 stays in
     * place when the JSON has no queueThresholdPercentage key.
     */
    public int queueThresholdPercentage = 70;
    public Map<String, Object> kafkaProducerConfigOverrides;
    public int kafkaProducerMaxNumRecordPerBatchCount;

    /**
     * Built on first use from fileUploadInfo by getIPToUpload and then kept, so a later change to
     * fileUploadInfo on the same object does not reach it.
     */
    public RoundRobinList<IPAddressAndPort> fileUploadRoundRobinIPList;
    public List<IPAddressAndPort> fileUploadInfo;
    public String fileUploadDomain = null; // No I18N
    public List<IPAddressAndPort> consoleInfo;
    public IPAddressAndPort udpServerInfo;
    public IPAddressAndPort tcpServerInfo;
    public long expireTimeInMS;
    public long localLoggingRequestedTime = 0;
    public int numberOfFilesToBeUploadedPerSchedule = 0;
    public Map<String, Map<String, ModificationInfo>> logLevelModification = new HashMap<>();
    public Map<String, ModificationInfo> commonLogLevelModification = new HashMap<>();

    public int metricsMaxNumberOfKey = 100;
    public int metricsMaxNumberOfMultiLevelCounter = 150;
    public boolean updateEmptyAgentMetrics = false;
    public boolean upadteExcludeUrlMetrics = false;
    public Set<Object> iamAttributeList = Sets.newHashSet("rt_sid");  // No I18N
    public boolean useTransientAppServerProperty = true;

    public static final class ModificationInfo
    {
        public String targetLevel;
        public long expireTimeInMS;
        public long logLevelModificationRequestedTime;
    }

    /**
     * Returns null when the rotation list was never built and fileUploadInfo is null or empty.
     * Otherwise each call takes the next entry, so with entries A and B the calls return A, B, A
     * and so on, in whatever order RoundRobinList.getNext uses.
     */
    public IPAddressAndPort getIPToUpload() // If all Ip needed, then use direct fileUploadRoundRobinIPlist
    {
        if(fileUploadRoundRobinIPList == null && fileUploadInfo!=null && fileUploadInfo.size() > 0)
        {
            fileUploadRoundRobinIPList = new RoundRobinList<>(fileUploadInfo);
        }
        if(fileUploadRoundRobinIPList != null)
        {
            return fileUploadRoundRobinIPList.getNext();
        }
        return null;
    }

    /**
     * Scans consoleInfo in order and returns the first entry whose ip equals srcIP. Returns null
     * when consoleInfo is null or no entry matches, and a null srcIP never matches.
     */
    public IPAddressAndPort getConsoleServer(String srcIP)
    {
        if (consoleInfo!=null)
        {
            for(IPAddressAndPort consoleServer : consoleInfo)
            {
                if(consoleServer.ip.equals(srcIP))
                {
                    return consoleServer;
                }
            }
        }
        return null;
    }

    public String getFileUploadDomain()
    {
        return fileUploadDomain;
    }

    public static final class LogTypeInfo
    {
        public long logTypeID;
        public int retentionDays = 0;
        public List<TopicAndPartition> topicInfo = new ArrayList<>();
        public RoundRobinList<TopicAndPartition> roundRobinList = null;
        public Set<String> sensitiveFields = Sets.newHashSet();
        public Map<String,Set<String>> nestedFieldVsSensitiveInfo = Maps.newHashMap();
        public boolean throttlingEnabled = false;
        public double throttlingMultiplier = 1.0;
        public long throttlingThreshold = Long.MAX_VALUE;
        public AgentConfig.TransportMechanism logTypeSpecificTransportOverried;
        public long expireTimeInMS = 0;
        public long localLoggingRequestedTime = 0;

        /**
         * Works like getIPToUpload but for topicInfo: it builds roundRobinList once and then
         * returns the next topic on each call, or null when topicInfo is null or empty.
         */
        public TopicAndPartition loadRoundRobinListAndGet() // If all topic needed, then use direct roundRobinList
        {
            if(roundRobinList == null && topicInfo!=null && topicInfo.size() > 0)
            {
                roundRobinList = new RoundRobinList<>(topicInfo);
            }
            if(roundRobinList != null)
            {
                return roundRobinList.getNext();
            }
            return null;
        }
    }

    public static final class NotifyListenerConfig
    {
        public ListenerType listenerType;
        public NotificationInfo notificationData;

        public enum ListenerType
        {
            GET_TOP_MESSAGES(true);

            /**
             * The flag is set per constant and has package access; GET_TOP_MESSAGES sets it to
             * true.
             */
            boolean isRefreshConfigNeeded;

            ListenerType(boolean isRefreshConfigNeeded)
            {
                this.isRefreshConfigNeeded = isRefreshConfigNeeded;
            }
        }

        @JsonTypeInfo(use = JsonTypeInfo.Id.CLASS, include = JsonTypeInfo.As.PROPERTY, property = "@class")
        static class NotificationInfo {
            protected String account;

            public String getAccount() {
                return account;
            }

            public NotificationInfo() {}
        }

        public static final class GetTopMessagesNotificationInfo extends NotificationInfo
        {
            public String reqId;
            public String logType;
            public int timeInterval;
            public int messageLimit;

            public GetTopMessagesNotificationInfo(String reqId, String account, String logType, int timeInterval, int messageLimit)
            {
                this.reqId = reqId;
                this.account = account;
                this.logType = logType;
                this.timeInterval = timeInterval;
                this.messageLimit = messageLimit;
            }

            /**
             * Jackson needs this no-argument constructor to create the object before it fills the
             * public fields.
             */
            public GetTopMessagesNotificationInfo() {}
        }

        public NotifyListenerConfig(ListenerType listenerType, NotificationInfo notificationData)
        {
            this.listenerType = listenerType;
            this.notificationData = notificationData;
        }

        /**
         * No-argument constructor for Jackson; both fields stay null until they are deserialized.
         */
        public NotifyListenerConfig() {}

    }

}
