package com.zoho.logs.logclient.valve;

import com.zoho.logs.common.util.StringUtil;
import com.zoho.logs.logclient.LogClientThreadLocal;
import com.zoho.logs.logclient.v2.config.AgentConfigManager;
import com.zoho.logs.logclient.v2.json.ZLMap;

import java.util.Set;

import javax.servlet.http.HttpServletRequest;

/**
 * IAMLogUtil class to hold ThreadLocal request object and helps populate IAM related fields in ZLAccessLog.
 */
public class IAMLogUtil {

	private IAMLogUtil() {
		throw new UnsupportedOperationException("Utility class and cannot be instantiated");
	}

	/**
	 * Request bound to the current thread. Getters that read it must tolerate an unbound thread,
	 * where get() returns null.
	 */
	static final ThreadLocal<HttpServletRequest> THREAD_LOCAL = new ThreadLocal<>();

	private static class IAMRequestAttributeNames {
		/**
		 * Name of 'zaid' IAM HTTP Servlet Request attribute
		 */
		public static final String ZAID = "IAM_ZAID";
		
		/**
		 * Name of 'zoid' IAM HTTP Servlet Request attribute
		 */
		public static final String ZOID = "IAM_ZOID";

		/**
		 * Name of 'zuid' IAM HTTP Servlet Request attribute
		 */
		public static final String ZUID = "IAM_ZUID";

		/**
		 * Name of 'ticket digest' IAM HTTP Servlet Request attribute
		 */
		public static final String TICKET_DIGEST = "IAM_TICKET";

		/**
		 * Name of 'forwaded user agent' IAM HTTP Servlet Request attribute
		 */
		public static final String FORWARDED_USER_AGENT = "IAM_FORWARDED_USER_AGENT";

		/**
		 * Name of 'internal ip' IAM HTTP Servlet Request attribute
		 */
		public static final String INTERNAL_IP = "IAM_INTERNAL_IP";

		/**
		 * Name of 'oauth zid' IAM HTTP Servlet Request attribute
		 */
		public static final String OAUTH_ZID = "IAM_OAUTH_ZID";
	}

	/**
	 * Returns zaid
	 *
	 * @return {@link String}
	 */
	public static String getZAID() {

		// A value held in LogClientThreadLocal takes precedence. The request attribute is read
		// only when that value is null and a request is bound.
		String zaid = LogClientThreadLocal.getZAID();
		HttpServletRequest request = THREAD_LOCAL.get();

		if (zaid == null && request != null) {
			zaid = (String) request.getAttribute(IAMRequestAttributeNames.ZAID);
		}

		return zaid;
	}

	/**
	 * Returns zoid
	 *
	 * @return {@link String}
	 */
	public static String getZOID() {

		String zoid = LogClientThreadLocal.getZOID();
		HttpServletRequest request = THREAD_LOCAL.get();

		if (zoid == null && request != null) {
			zoid = (String) request.getAttribute(IAMRequestAttributeNames.ZOID);
		}

		return zoid;
	}

	/**
	 * Returns zuid
	 *
	 * @return {@link Long}
	 */
	public static Long getZUID() {

		Long zuid = LogClientThreadLocal.getZUID();
		HttpServletRequest request = THREAD_LOCAL.get();

		if (zuid == null && request != null) {
			// The attribute must be a String, or the cast fails.
			String zuidString = (String) request.getAttribute(IAMRequestAttributeNames.ZUID);
			if (StringUtil.isNotEmptyOrNull(zuidString)) {
				// A non-numeric string throws NumberFormatException. An empty or null string
				// leaves zuid null.
				zuid = Long.parseLong(zuidString);
			}
		}

		return zuid;
	}

	/**
	 * Returns ticket digest
	 *
	 * @return {@link String}
	 */
	public static String getTicketDigest() {

		String ticketDigest = LogClientThreadLocal.getTicket();
		HttpServletRequest request = THREAD_LOCAL.get();

		if (ticketDigest == null && request != null) {
			ticketDigest = (String) request.getAttribute(IAMRequestAttributeNames.TICKET_DIGEST);
		}

		return ticketDigest;
	}

	static String getForwardedUserAgent() {

		String forwardedUA = LogClientThreadLocal.getForwardedUserAgent();
		HttpServletRequest request = THREAD_LOCAL.get();

		if (forwardedUA == null && request != null) {
			forwardedUA = (String) request.getAttribute(IAMRequestAttributeNames.FORWARDED_USER_AGENT);
		}

		return forwardedUA;
	}

	/**
	 * Takes the request as an argument instead of THREAD_LOCAL, so request must not be null.
	 */
	static String getInternalIP(HttpServletRequest request) {

		String internalIP = LogClientThreadLocal.getInternalIP();

		if (internalIP == null) {
			internalIP = (String) request.getAttribute(IAMRequestAttributeNames.INTERNAL_IP);
		}

		if (internalIP == null) {
			// Last fallback is the raw X-Forwarded-For header. It is returned as sent, which can
			// be null or a comma-separated list.
			return request.getHeader("x-forwarded-for");
		}
		return internalIP;
	}

    static String getOAuthZID() {

        // Returns null when no request is bound to this thread.
        HttpServletRequest request = THREAD_LOCAL.get();
        return request != null ? (String) request.getAttribute(IAMRequestAttributeNames.OAUTH_ZID) : null;
    }

	static void populateAdditionalIAMFields(ZLMap accessLog) {

		// Each configured key is copied from the request attribute of the same name. A missing
		// attribute is still written, with a null value, so the key always appears.
		Set<Object> attributeList = AgentConfigManager.getIAMAttributeKeys();
		if (!attributeList.isEmpty()) {
			// The request is read only when keys are configured; with none bound, every key gets null.
			HttpServletRequest request = THREAD_LOCAL.get();
			for (Object key : attributeList) {
				accessLog.put(key.toString(), request != null && request.getAttribute(key.toString()) != null ? String.valueOf(request.getAttribute(key.toString())): null);
			}
		}
	}
}
