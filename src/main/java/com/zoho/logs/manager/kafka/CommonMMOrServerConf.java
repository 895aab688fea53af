/*
 * Picks, when the class first loads, one Kafka configuration implementation based on the server
 * role reported by ServerIdentifier: multi-master, then log server, otherwise agent. It stores
 * that implementation in the shared static confObj, and callers such as KafkaConfUtil reach every
 * abstract lookup through it: org, service and logtype IDs, broker and auth details, and producer
 * tuning values. setLogServerOrMMImplementationForKafka can later swap in the role's class if the
 * current instance is of a different one. Static fields hold state shared by all implementations:
 * name/ID tables, the broker tuple, settable service and logtype names for device logs, and a map
 * from device name to its project and service.
 */
package com.zoho.logs.manager.kafka;

import com.zoho.logs.common.jsonorg.JSONObject;
import com.zoho.logs.common.network.IPUtil;
import com.zoho.logs.common.string.StringSplitter;
import com.zoho.logs.common.util.containers.Tuple;
import com.zoho.logs.common.util.http.HttpClientFactory;
import com.zoho.logs.logclient.kafka.OrgServiceID;
import com.zoho.logs.common.util.ServerIdentifier;
import com.zoho.logs.shaded.com.google.common.collect.BiMap;
import com.zoho.logs.shaded.com.google.common.collect.HashBasedTable;
import com.zoho.logs.shaded.com.google.common.collect.HashBiMap;
import com.zoho.logs.shaded.org.apache.kafka.common.serialization.ByteArraySerializer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class CommonMMOrServerConf {
  protected static Long dcId ;
  protected static boolean isMMMetricsEnabled = false;
  /**
   * Forward and reverse forms of a name/ID mapping keyed by a String row; both start null and are
   * only filled outside this class.
   */
  protected static HashBasedTable<String,String,Long> serviceNameAndServiceId = null;
  protected static HashBasedTable<String,Long,String> serviceIdAndServiceName = null;
  protected static HashBasedTable<String, String, Long> logtypeNameAndLogtypeId = null;
  /**
   * A BiMap needs keys and values both to be unique, so putting an org name already bound to
   * another ID throws IllegalArgumentException. The 10 is only an initial size hint.
   */
  protected static final BiMap<Long, String> ORG_ID_VS_ORG_NAME = HashBiMap.create(10);
  /**
   * First element is the combined broker string and second is the raw broker list, both set
   * together by loadKafkaDetails.
   */
  protected static Tuple<String,List<String>> kafkaDetails = null;
  protected static Map<String, Object> authBrokerDetails = null;
  protected int version=1;
  /**
   * The agent class is referenced by class literal, but the other two are loaded by name through
   * reflection, so they only need to be on the classpath in the roles that create them.
   */
  private static final String AGENT_KAFKA_CONF_CLASS = AgentKafkaConf.class.getName();
  private static final String MM_KAFKA_CONF = "com.zoho.logs.multimaster.MultimasterKafkaConf";
  private static final String LOGSERVER_KAFKA_CONF = "com.zoho.logs.server.kafka.LogServerKafkaConf";
  protected static String firewallLogServiceName = "firewall";
  protected static String pfSenseLogsServiceName = "Pfsense";
  protected static String deviceLogServiceName = "NetworkDevices";
  protected static String deviceLogtypeName = "devicelogs";
  protected static String aristaLogTypeName = "aristadevicelogs";
  protected static String dellLogTypeName = "delldevicelogs";
  protected static String juniperLogTypeName = "juniperdevicelogs";
  protected static String arubaLogTypeName = "arubadevicelogs";
  protected static String hpeLogTypeName = "hpedevicelogs";
  protected static String hpLogTypeName = "hpdevicelogs";
  /**
   * Starts empty and is replaced wholesale by setDeviceLogsParsingOrder rather than added to.
   */
  protected static List<String> deviceLogsParsingOrder = new ArrayList<String>();
  protected static String ciscoLogsServiceName = "Cisco";
  protected static String ciscoIPSLogtypeName = "ciscologs";
  protected static boolean isAuthBrokerConfEnabled = false;
  /**
   * Stays null if the reflection in the static block fails, because that exception is only logged.
   * Callers dereference it directly.
   */
  public static CommonMMOrServerConf confObj;
  /**
   * Maps a trimmed device name to a (project, service) pair. It is only added to, never cleared,
   * so a device seen twice keeps the last pair it was given.
   */
  protected static Map<String,Tuple<String,String>> devNameVsDestinationInfoMap = new HashMap<String,Tuple<String,String>>();
  protected static Map<OrgServiceID, List<String>> OrgServiceVsLogtypes = new HashMap<>();

  static{
    try{
      // Multi-master is checked first, so a host for which both role checks return true gets the
      // multi-master implementation.
      if(ServerIdentifier.isMultiMaster()){
        // Each implementation needs a public no-argument constructor; a missing class, constructor
        // or failed cast all end up in the catch below.
        confObj = (CommonMMOrServerConf) Class.forName(MM_KAFKA_CONF).getConstructor().newInstance();
      }else if(ServerIdentifier.isLogServer()){
        confObj = (CommonMMOrServerConf) Class.forName(LOGSERVER_KAFKA_CONF).getConstructor().newInstance();
      }else{
        confObj = (CommonMMOrServerConf) Class.forName(AGENT_KAFKA_CONF_CLASS).getConstructor().newInstance();
      }

    }catch(Exception e){
      Logger.getLogger(CommonMMOrServerConf.class.getName()).log(Level.SEVERE, "Unable to create the Kafka conf implementation", e);
    }
  }

  /**
   * Creates a new instance only when confObj is not already of the role's class, so repeated calls
   * reuse it. When both roles are true, the log-server instance is built and then replaced by the
   * multi-master one, which matches the static block's choice. On an agent neither branch runs and
   * confObj is left as it is.
   */
  public static void setLogServerOrMMImplementationForKafka(){
    try{
      if(ServerIdentifier.isLogServer()){
         if(!Class.forName(LOGSERVER_KAFKA_CONF).isInstance(confObj)){
           confObj = (CommonMMOrServerConf) Class.forName(LOGSERVER_KAFKA_CONF).getConstructor().newInstance();
         }
      }
      if(ServerIdentifier.isMultiMaster()){
         if(!Class.forName(MM_KAFKA_CONF).isInstance(confObj)){
           confObj = (CommonMMOrServerConf) Class.forName(MM_KAFKA_CONF).getConstructor().newInstance();
         }
      }
    }catch(Exception e){
      Logger.getLogger(CommonMMOrServerConf.class.getName()).log(Level.SEVERE, "Unable to set the log server or multi-master Kafka conf implementation", e);
    }
  }
  public abstract long getLogTypeID(String orgID, String logTypeName) throws Exception;
  public abstract long getServiceID(String orgID, String serviceName) throws Exception;
  public abstract String getServiceNameForID(String orgID,long serviceID) throws Exception;
  public abstract String getServiceNameTypeNameForID(String orgID, long serviceID) throws Exception;
  public abstract String getLogTypeNameForID(String orgID, long logTypeID) throws Exception;
  public abstract String getOrgName(long orgId) throws Exception;
  public abstract Long getOrgID(String orgName) throws ExecutionException;
  public abstract List<Long> getOrgIDList();
  public abstract ServiceTopicAndPartitions getTopicPartition(String orgId,Long serviceId) throws Exception;
  public abstract Tuple<String, List<String>> getBrokerDetails() throws Exception;
  public abstract Map<String, Object> getAuthBrokerDetails(boolean isAuthNeeded,String shadedClassNamespace) throws Exception;
  /**
   * Each producer uses a KafkaKeySerializer for MessageKey keys and a ByteArraySerializer for
   * values; uk is passed unchanged to KafkaProducerController.
   */
  static LogKafkaProducer<MessageKey, byte[]> getProducer(String uk) throws Exception {
    return KafkaProducerController.getProducer(uk,new KafkaKeySerializer(),new ByteArraySerializer());
  }
  public abstract boolean isKafkaProducerStartNeeded();
  public abstract boolean isKafkaConfigAvailable();
  public abstract int getKafkaProducerNumMsgPerBatch();
  public abstract int getKafkaProducerMaxSizePerBatch();
  public abstract int getKafkaProducerMaxRequestSize();
  public abstract String getKafkaProducerCompressionType();
  public abstract int getKafkaProducerCompressionLevel();
  public abstract MessageReceiver getMessageReceiver(String uniqueKey) throws Exception;
  public abstract void loadKafkaAgentConf(JSONObject conf) throws Exception;
  public abstract void loadConf(JSONObject conf) throws Exception;
  public abstract void reloadTopicPartitions();
  public abstract String getValidatedOrg(String shardId);
  public abstract String getZodoorOrg();
  public abstract long getDcId() throws Exception;
  public abstract void reloadProducer() throws Exception;
  public abstract boolean isMMMetricsEnabled();
  public abstract void setMMMetricsEnabled(boolean isMMMetricsEnabled);
  public abstract String getOrgIDForService(String orgServiceName);
  public abstract boolean isAuthBrokerEnabled();
  public abstract void checkAndRefreshParitionsIfNeeded(OrgServiceID orgIDVsServiceID, ServiceTopicAndPartitions servicePartition);
  /**
   * Pairs the brokers with 9092, the standard Kafka port, and swaps in a new tuple, so readers see
   * either the whole old pair or the whole new one.
   */
  protected static void loadKafkaDetails(List<String> brokerList) {
    String brokers = IPUtil.combineIPAddressAndPort(brokerList, 9092);
    kafkaDetails = new Tuple<>(brokers, brokerList);
  }
  /**
   * True only for a log server, so a multi-master host returns false unless it is also a log
   * server.
   */
  public boolean isServer(){
    return ServerIdentifier.isLogServer();
  }
  public static String getFirewallLogServiceName(){
    return firewallLogServiceName;
  }
  public static void setFirewallLogServiceName(String newFirewallLogServiceName){
    firewallLogServiceName = newFirewallLogServiceName;
  }
  protected abstract String getKafkaProducerAck();
  protected abstract String getKafkaProducerLingerMS();
  public static void setPfSenseLogServiceName(String newPfsenseLogsServiceName) {
	  pfSenseLogsServiceName = newPfsenseLogsServiceName;
  }
  public static String getPfSenseLogsServiceName() {
	  return pfSenseLogsServiceName;
  }
  public static String getDeviceLogServiceName() {
    return deviceLogServiceName;
  }
  public static void setDeviceLogServiceName(String newDeviceLogServiceName) {
    deviceLogServiceName = newDeviceLogServiceName;
  }
  public static void setDeviceLogtypeName(String newDeviceLogServiceType){
    deviceLogtypeName = newDeviceLogServiceType;
  }
  public static String getDeviceLogtypeName(){
    return deviceLogtypeName;
  }
  public static void setDellLogTypeName(String newDellDeviceLogType){
    dellLogTypeName = newDellDeviceLogType;
  }
  public static String getDellLogTypeName(){
    return dellLogTypeName;
  }
  public static String getArubaLogTypeName(){
    return arubaLogTypeName;
  }
  public static void setArubaLogTypeName(String newArubaDeviceLogType) {
    arubaLogTypeName = newArubaDeviceLogType;
  }
  public static String getHPLogTypeName(){
    return hpLogTypeName;
  }
  public static void setHPLogTypeName(String newHPDeviceLogType) {
    hpLogTypeName = newHPDeviceLogType;
  }
  public static String getAristaLogTypeName() {
    return aristaLogTypeName;
  }
  public static void setAristaLogTypeName(String newAristaDeviceLogType) {
    aristaLogTypeName = newAristaDeviceLogType;
  }
  public static String getHPELogTypeName(){
    return hpeLogTypeName;
  }
  public static void setHPELogTypeName(String newHPEDeviceLogType) {
    hpeLogTypeName = newHPEDeviceLogType;
  }
  public static String getJuniperLogTypeName(){
    return juniperLogTypeName;
  }
  public static void setJuniperLogTypeName(String newJuniperDeviceLogType) {
    juniperLogTypeName = newJuniperDeviceLogType;
  }
  /**
   * Trims the input, removes every space character (tabs are kept), then splits on commas. For
   * example " aruba, dell ,hp" becomes "aruba,dell,hp" and then [aruba, dell, hp]. A null argument
   * throws NullPointerException.
   */
  public static void setDeviceLogsParsingOrder(String newDeviceLogsParsingOrder){
    String logTypes = newDeviceLogsParsingOrder.trim().replace(" ", "");
    deviceLogsParsingOrder =  StringSplitter.COMMA_SPLITTER.splitToList(logTypes);
  }
  /**
   * Returns the stored list itself, not a copy.
   */
  public static List<String> getDeviceLogsParsingOrder(){
    return deviceLogsParsingOrder;
  }
  public static void setCiscoIPSServiceName(String newDeviceLogServiceName) {
    ciscoLogsServiceName = newDeviceLogServiceName;
  }
  public static String getCiscoIPSServiceName() {
    return ciscoLogsServiceName;
  }
  public static void setCiscoIPSLogtypeName(String ciscoFWCBCLogsServiceName) {
    ciscoIPSLogtypeName = ciscoFWCBCLogsServiceName;
  }
  public static String getCiscoIPSLogtypeName() {
    return ciscoIPSLogtypeName;
  }
  protected abstract int getKafkaProducerMaxSizeBatchMultiplyer();
  public static void setAuthBrokerConfEnabled(boolean authBrokerEnabled) {
    isAuthBrokerConfEnabled = authBrokerEnabled;
  }

  /**
   * Returns false for every port unless a subclass overrides it.
   */
  public boolean isDelimiterBasedFraming(int port){
    return false;
  }

  /**
   * Expects project name mapped to a map of service name to comma-separated device names. For
   * example {"p1": {"s1": "sw1, sw2"}} maps sw1 and sw2 each to (p1, s1). A project value that is
   * not a Map throws ClassCastException at the cast.
   */
  public static void setDevNameVsDestinationInfoMap(Map<String,Object> data){
    for(Map.Entry<String, Object> projectEntry:data.entrySet()) {
      String project = projectEntry.getKey();
      Map<String,Object> services =(Map<String,Object>) projectEntry.getValue();
      for(Map.Entry<String, Object> serviceEntry:services.entrySet()) {
      	String service = serviceEntry.getKey();
      	// Uses the value's toString, so a non-string value still splits; a null value throws
      	// NullPointerException.
      	String[] devices = serviceEntry.getValue().toString().split(",");
      	for(String device:devices) {
      		// strip removes leading and trailing whitespace. An input like "a,,b" therefore stores
      		// an empty-string key for the blank entry.
      		devNameVsDestinationInfoMap.put(device.strip(), new Tuple<>(project, service));
      	}
      }
    }
  }

  /**
   * Returns the live shared map, so changes made through it affect every reader.
   */
  public static Map<String,Tuple<String,String>> getDevNameVsDestinationInfoMap(){
    return devNameVsDestinationInfoMap;
  }

  public abstract HttpClientFactory getHttpClientInstance() throws Exception;

}
