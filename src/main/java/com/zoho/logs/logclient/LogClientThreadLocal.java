/*
 * Keeps per-thread logging context in an InheritableThreadLocal and exposes it through static
 * getters and setters. This context covers the request id, user and org identifiers, ticket,
 * timing, throttling flags and custom fields grouped by log type. A new child thread gets its own
 * store copied from the parent's, so later changes in one thread do not reach the other. Request
 * id reads prefer an installed RequestContextProvider and fall back to the store. Requests without
 * an id get a "0"-prefixed id from a shared counter, which the reset method recognises and
 * removes, while clear() wipes most fields between requests.
 */
package com.zoho.logs.logclient;

import com.zoho.logs.common.util.StringUtil;
import com.zoho.logs.logclient.v2.json.Util;
import com.zoho.logs.logclient.v2.json.ZLList;
import com.zoho.logs.logclient.v2.json.ZLMap;
import com.zoho.logs.logclient.valve.AccessLogHandler;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * This class contains access to thread local variables in the current thread
 * respectively.
 */
public class LogClientThreadLocal {

	/**
	 * To provide unique request id.
	 */
	private static final AtomicLong REQ_COUNT = new AtomicLong(1);

	/**
	 * Shared across all threads; resetReWriteID hands out its next value when a thread has no
	 * rewrite id, so the first id issued is 1.
	 */
	private static final AtomicLong RE_WRITE_COUNT = new AtomicLong(1);

	/**
	 * Thread local variables
	 */
	private static ThreadLocal<ThreadLocalStore> store = new InheritableThreadLocal<ThreadLocalStore>() {

		// Called lazily on a thread's first get() when nothing was inherited, so every thread
		// starts with an empty store.
		@Override
		protected ThreadLocalStore initialValue() {
			return new ThreadLocalStore();
		}

		// Runs when a child thread is created, giving the child a separate store built from the
		// parent's. Setters called later in either thread therefore leave the other thread's
		// fields untouched.
		@Override
		protected ThreadLocalStore childValue(ThreadLocalStore parentValue) {
			return new ThreadLocalStore(parentValue);
		}
	};

	/**
	 * Holds one thread's context; its fields are read and written only through the outer class's
	 * static methods.
	 */
	private static class ThreadLocalStore {
		public ThreadLocalStore() {
		}

		private Long startTime;
		private Long zuid;
		private Long reWriteID;
		/**
		 * These flags, loggerKey and applicationLogCount are not copied by the copy constructor,
		 * so a child thread starts with their defaults rather than the parent's values.
		 */
		private boolean isMessageThrottled = false;
		private boolean isMessageThrottledInThread = false;
		private boolean isSearchEnabled = true;
		private boolean isWebRequest = false;
		private boolean isTEScheduler = false;

		/**
		 * customFields is rebuilt as a new HashMap holding the same value objects, or stays null;
		 * customFieldsMap is passed through Util.getZLNewZLMap.
		 */
		private String loggerKey; public ThreadLocalStore(ThreadLocalStore parentValue) {
			startTime = parentValue.startTime;
			zuid = parentValue.zuid;
			reWriteID = parentValue.reWriteID;
			reqID = parentValue.reqID;
			zoid = parentValue.zoid;
			zaid = parentValue.zaid;
			ticket = parentValue.ticket;
			emailID = parentValue.emailID;
			internalIP=parentValue.internalIP;
			forwardedUserAgent = parentValue.forwardedUserAgent;
			customFields = parentValue.customFields == null ? null
					: new HashMap<String, Object>(parentValue.customFields);
			customFieldsMap =Util.getZLNewZLMap(parentValue.customFieldsMap);
			actionRuleDetails = parentValue.actionRuleDetails;
		}

		private String reqID;
		private String zoid;
		private String zaid;
		private String ticket;
		private String emailID;
		private String internalIP;
		private String forwardedUserAgent;
		private Map<String, Object> customFields;
		/**
		 * Top-level keys are log types, and each maps to a nested ZLMap of field name to value,
		 * created on demand by getLogTypeMap.
		 */
		private ZLMap customFieldsMap = new ZLMap();

		private Long applicationLogCount = 0L;
		private String actionRuleDetails = null; 
		/**
		 * With isInitClearance true the rewrite id survives; otherwise it is nulled as well.
		 * reqID, loggerKey and the throttle and search flags are left as they are, and
		 * customFieldsMap is emptied in place rather than replaced.
		 */
		public void clear(boolean isInitClearance) {
			if(!isInitClearance) {
				reWriteID = null;
			}
			customFieldsMap.removeAll();
			actionRuleDetails = null;
			customFields = null;
			zuid = null;
			startTime = null;
			forwardedUserAgent = null;
			internalIP = null;
			emailID = null;
			ticket = null;
			zoid = null;
			zaid = null;
			applicationLogCount = 0L;
			isWebRequest = false;
			isTEScheduler = false;
		}
	}

	/**
	 * Static and shared by every thread; when set, its request id takes precedence over the
	 * thread's stored one.
	 */
	private static RequestContextProvider contextProvider = null;

	public static void setContextProvider(RequestContextProvider provider) {
		contextProvider = provider;
	}

	/**
	 * To get thread local variables object in a respective thread.
	 * 
	 * @return
	 */
	private static ThreadLocalStore getLocalStore() {
		return store.get();
	}

	/**
	 * To get request id
	 *
	 * @return
	 */
	public static String getRequestID() {
		// Reading the field once into a local means the null check and the call use the same
		// provider even if setContextProvider runs in between.
		RequestContextProvider provider = contextProvider;
		if(provider != null) {
			String requestId = provider.getRequestID();
			if(requestId != null) {
				return requestId;
			}
		}
		return getLocalStore().reqID;
	}
	
	/**
	 * To set request id
	 */
	public static void setRequestID(String requestID) {
		getLocalStore().reqID = requestID;
	}

	/**
	 * Generate request id for non instrumented requests
	 * 
	 * @return
	 */
	public static String generateRequestIDForNonInstrumentedRequest() {
		// Regenerates unless an id without the "0" prefix is present. For example, with no id and
		// REQ_COUNT at 5, the id becomes "05" and the counter moves to 6; a later call sees "05"
		// and issues "06".
		String newValue = getRequestID();
		if(newValue == null || newValue.startsWith("0")) {
			newValue = "0" +  Long.toString(REQ_COUNT.getAndIncrement());
			setRequestID(newValue);
		}

		return newValue;
	}

	/**
	 * Delete request id for non instrumented requests
	 * 
	 * @return
	 */
	public static String resetRequestIDForNonInstrumentedRequest() {
		// Only ids with the "0" prefix are removed, so an id set by instrumentation survives; the
		// value seen before the reset is returned, e.g. "05" is returned while the store becomes
		// null.
		String oldValue = getRequestID();
		if(oldValue != null && oldValue.startsWith("0")) {
			setRequestID(null);
		}

		return oldValue;
	}

	public static Long getReWriteID() {
		return getLocalStore().reWriteID;
	}

	/**
	 * @param reWriteID
	 */
	public static void setReWriteID(Long reWriteID) {
		getLocalStore().reWriteID = reWriteID;
	}

	/**
	 * Assigns only when the thread has no rewrite id. For example, with the id null and the
	 * counter at 3, the id becomes 3 and the counter 4; an existing id is kept.
	 */
	public static void resetReWriteID() {
		if(getReWriteID() == null ) {
			Long newValue = RE_WRITE_COUNT.getAndIncrement() ;
			setReWriteID(newValue);
		}
	}
	
	/**
	 * Sets start time.
	 * 
	 * @param startTime
	 */
	public static void setStartTime(long startTime) {
		// Boxed into a Long; getStartTime returns null until this is called or after clear().
		getLocalStore().startTime = startTime;
	}

	/**
	 * Retrieves start time if set, otherwise null.
	 * 
	 * @return
	 */
	public static Long getStartTime() {
		return getLocalStore().startTime;
	}

	/**
	 * Sets ticket
	 */
	public static void setTicket(String ticket) {
		getLocalStore().ticket = ticket;
	}

	/**
	 * Marks the current request as a web request
	 *
	 */
	public static void setWebRequest() {
		// There is no setter to turn this off; only clear() resets it to false.
		getLocalStore().isWebRequest = true;
	}


	/**
	 * Gets ticket.
	 * 
	 * @return
	 */
	public static String getTicket() {
		return getLocalStore().ticket;
	}

	
	/**
	 * Sets zuid.
	 */
	public static void setZUID(Long zuid) {
		getLocalStore().zuid = zuid;
	}
	
	/**
	 * Gets zuid.
	 * 
	 * @return
	 */
	public static Long getZUID() {
		return getLocalStore().zuid;
	}
	
	/**
	 * Sets EmailId.
	 */
	public static void setEmailID(String emailID) {
		getLocalStore().emailID = emailID;
	}

	/**
	 * Gets EmailID.
	 *
	 * @return
	 */
	public static String getEmailID() {
		return getLocalStore().emailID;
	}

	/**
	 * Sets zoid
	 * 
	 * @param zoid
	 */
	public static void setZOID(String zoid) {
		getLocalStore().zoid = zoid;
	}

	/**
	 * Gets zoid
	 * 
	 * @return
	 */
	public static String getZOID() {
		return getLocalStore().zoid;
	}

	/**
	 * Sets zaid
	 *
	 * @param zaid
	 */
	public static void setZAID(String zaid) { getLocalStore().zaid = zaid; }

	/**
	 * Gets zaid
	 *
	 * @return zaid
	 */
	public static String getZAID() {return  getLocalStore().zaid; }

	/**
	 * Sets internalIP
	 *
	 * @param internalIP
	 */
	public static void setInternalIP(String internalIP) { getLocalStore().internalIP = internalIP; }

	/**
	 * Gets internalIP
	 *
	 * @return internalIP
	 */
	public static String getInternalIP() {return  getLocalStore().internalIP; }

	/**
	 * Gets isWebRequest
	 *
	 * @return isWebRequest
	 */
	public static boolean isWebRequest() {return  getLocalStore().isWebRequest; }


	/**
	 * Sets forwardedUserAgent
	 * 
	 * @param forwardedUserAgent
	 */
	public static void setForwardedUserAgent(String forwardedUserAgent) {
		getLocalStore().forwardedUserAgent = forwardedUserAgent;
	}

	/**
	 * Gets forwardedUserAgent
	 * 
	 * @return forwardedUserAgent
	 */
	public static String getForwardedUserAgent() {
		return getLocalStore().forwardedUserAgent;
	}


	/**
	 * Sets zuid & ticket
	 * 
	 * @param ticket
	 * @param zuid
	 */
	public static void setUserInfo(String ticket, Long zuid ){
		setZUID(zuid);
		setTicket(ticket);
	}
	
	/**
	 * Sets zuid & ticket & userMailId
	 * 
	 * @param ticket
	 * @param zuid
	 * @param emailID
	 */
	public static void setUserInfo(String ticket, Long zuid, String emailID){
		setZUID(zuid);
		setTicket(ticket);
		setEmailID(emailID);
	}
	
	/**
	 * Sets zuid & ticket, emailID,zoid
	 * 
	 * @param ticket
	 * @param zuid
	 * @param emailID
	 * @param zoid
	 */
	public static void setUserInfo(String ticket, Long zuid, String emailID, String zoid){
		// The four-argument overloads differ by where the Long sits (second here, third in the
		// next), which decides which one a call binds to.
		setTicket(ticket);
		setZUID(zuid);
		setEmailID(emailID);
		setZOID(zoid);
	}

	/**
	 * Sets zaid & zoid & zuid & ticket
	 * @param zaid
	 * @param zoid
	 * @param zuid
	 * @param ticket
	 */
	public static void setUserInfo(String zaid, String zoid, Long zuid, String ticket){
		// Unlike the other overloads, this one sets zaid and leaves emailID unchanged.
		setZAID(zaid);
		setZOID(zoid);
		setZUID(zuid);
		setTicket(ticket);

	}

	/**
	 * Clears the pre-existing info in the local store fields
	 */
	public static void clear(boolean isInitClearance) {
		getLocalStore().clear(isInitClearance);
	}

	/**
	 * Also drops the rewrite id, because it passes isInitClearance as false.
	 */
	public static void clear() {
		clear(false);
	}

	/**
	 * Sets custom field map.
	 * 
	 * @param customFields
	 */
	@Deprecated
	public static void setCustomFields(Map<String, Object> customFields) {
		// Stores the caller's map reference itself, so the caller's later edits to that map show
		// up here.
		getLocalStore().customFields = customFields;
	}

	/**
	 * Resets custom field map.
	 */
	@Deprecated
	public static void clearCustomFields() {
		setCustomFields(null);
	}

	/**
	 * Gets custom field map.
	 * 
	 * @return
	 */
	@Deprecated
	public static Map<String, Object> getCustomFields() {
		return getLocalStore().customFields;
	}

	public static boolean isPreviousMessageThrottled() {
		return getLocalStore().isMessageThrottled;
	}

	/**
	 * Neither throttle flag is reset by clear(); each keeps its value on this thread until set
	 * again.
	 */
	public static void setIsPreviousMessageThrottled(boolean isMessageThrottled) {
		getLocalStore().isMessageThrottled = isMessageThrottled;
	}

	public static boolean isMessageThrottledInThread() {
		return getLocalStore().isMessageThrottledInThread;
	}

	public static void setMessageThrottledInThread(boolean isMessageThrottled) {
		getLocalStore().isMessageThrottledInThread = isMessageThrottled;
	}

	public static boolean isSearchEnabled() {
		return getLocalStore().isSearchEnabled;
	}

	/**
	 * Returns the previous value so a caller can restore it after a temporary change.
	 */
	public static boolean setSearchEnabled(boolean isSearchEnabled) {
		boolean oldVal = getLocalStore().isSearchEnabled;
		getLocalStore().isSearchEnabled = isSearchEnabled;
		return oldVal;
	}

	@Deprecated
	public static ZLMap getCustomFieldsZLMap(String logType) {
		// Unlike getLogTypeMap, this does not create the nested map, so it can return null for a
		// log type with no fields.
		return getLocalStore().customFieldsMap.getMap(logType);
	}

	public static void addCustomField(String logType,String key, String value) {
		getLogTypeMap(logType).put(key, value);
	}

	public static void addCustomField(String logType,String key, Boolean value) {
		getLogTypeMap(logType).put(key, value);
	}

	
	public static void addCustomField(String logType,String key, Integer value) {
		getLogTypeMap(logType).put(key, value);
	}

	public static void addCustomField(String logType,String key, Long value) {
		getLogTypeMap(logType).put(key, value);
	}

	public static void addCustomField(String logType,String key, Float value) {
		getLogTypeMap(logType).put(key, value);
	}

	public static void addCustomField(String logType,String key, Double value) {
		getLogTypeMap(logType).put(key, value);
	}

	public static void addCustomField(String logType,String key, ZLMap value) {
		getLogTypeMap(logType).put(key, value);
	}

	public static void addCustomField(String logType,String key, ZLList value) {
		getLogTypeMap(logType).put(key, value);
	}
	
	/**
	 * Creates and registers the nested map on first use, so later adds for the same log type go
	 * into that same map.
	 */
	private static ZLMap getLogTypeMap(String logType) {
		ZLMap map = getLocalStore().customFieldsMap;
		ZLMap logTypeMap = map.getMap(logType);
		if(logTypeMap == null) {
			logTypeMap = new ZLMap();
			map.put(logType,logTypeMap);
		}
		return logTypeMap;
	}

	public static void removeCustomField(String logType,String key) {
		// Does not create a nested map; when the log type has no fields this is a no-op.
		ZLMap logTypeMap = getLocalStore().customFieldsMap.getMap(logType);
		if(logTypeMap == null) {
			return;
		}
		logTypeMap.remove(key);
		
	}
	
	/**
	 * Called with no keys, it removes nothing.
	 */
	public static void removeCustomFields(String logType,String ...keys) {
		ZLMap logTypeMap = getLocalStore().customFieldsMap.getMap(logType);
		if(logTypeMap == null) {
			return;
		}
		for (String key : keys) {
			logTypeMap.remove(key);
		}
	}

	public static void setLoggerKey(String loggerKey) {
		getLocalStore().loggerKey = loggerKey;
	}

	public static String getLoggerKey() {
		return getLocalStore().loggerKey;
	}	
	public static void clearLoggerKey() {
		setLoggerKey(null);
	}
	
	/**
	 * Counts per thread; clear() resets the count to 0 and child threads start at 0.
	 */
	public static void incrementApplicationLogCount() {
		ThreadLocalStore localStore = getLocalStore();
		Long applicationLogCount = localStore.applicationLogCount;
		localStore.applicationLogCount = localStore.applicationLogCount + 1;
	}
	
	public static Long getApplicationLogCount() {
		return getLocalStore().applicationLogCount;
	}

	public static void setTEScheduler() {
		getLocalStore().isTEScheduler = true;
	}

	public static boolean isTEScheduler() {
		return getLocalStore().isTEScheduler;
	}

	public static void setActionRuleDetails(String actionRuleDetails) {
		getLocalStore().actionRuleDetails = actionRuleDetails;
	}

	/**
	 * When the stored value is null or empty, AccessLogHandler.setActionRuleDetails() is asked to
	 * fill it. The field is read again afterwards so that a value set by that call is returned.
	 */
	public static String getActionRuleDetails() {
		if(StringUtil.isEmptyOrNull(getLocalStore().actionRuleDetails)) {
			AccessLogHandler.setActionRuleDetails();
		}
		return getLocalStore().actionRuleDetails;
	}
	


}
