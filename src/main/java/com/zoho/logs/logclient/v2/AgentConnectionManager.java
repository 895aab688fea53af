/*
 * Builds server URLs for each agent endpoint and sends agent HTTP requests with the authentication
 * the configuration asks for. Each UrlType constant picks one of four request paths from the
 * configured authentication mechanism and joins it to a server domain. That domain is the
 * dynamically resolved one when known, otherwise the statically configured one. The domain state
 * lives in static fields shared by the enum, processNotification and setZlogsDomainURI. execute
 * adds a version header plus a signature flag, an access-token header or an API-key header, then
 * hands the request to the shared AgentHTTPClient.
 */
package com.zoho.logs.logclient.v2;

import com.zoho.logs.common.date.DateUtil;
import com.zoho.logs.common.exception.LogException;
import com.zoho.logs.common.jsonorg.JSONObject;
import com.zoho.logs.common.util.StringUtil;
import com.zoho.logs.common.util.containers.Tuple;
import com.zoho.logs.common.util.http.CustomHttpResponse;
import com.zoho.logs.common.util.http.HTTPConstants;
import com.zoho.logs.common.util.http.HttpClientUtil;
import com.zoho.logs.common.util.OAuth2Util;
import com.zoho.logs.logclient.LogClientUtil;
import com.zoho.logs.logclient.containers.IPAddressAndPort;
import com.zoho.logs.logclient.v2.config.AgentConfig;
import com.zoho.logs.logclient.v2.config.AgentConfigManager;
import com.zoho.logs.logclient.v2.config.ConfigNotifier;
import com.zoho.logs.shaded.org.apache.hc.client5.http.ConnectTimeoutException;
import com.zoho.logs.shaded.org.apache.hc.client5.http.classic.methods.HttpUriRequestBase;
import com.zoho.logs.shaded.org.apache.hc.client5.http.protocol.HttpClientContext;
import com.zoho.logs.shaded.org.apache.hc.core5.http.NoHttpResponseException;
import com.zoho.logs.shaded.org.apache.hc.core5.net.URIBuilder;

import java.io.IOException;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;

public class AgentConnectionManager extends ConfigNotifier{

	//=============================================================
	// Singleton Initialization
	//=============================================================
	private static String accessToken = null;

	/**
	 * Preferred over the initial URI whenever non-null; it is set from the dynamic config's
	 * logserverDomain, from the server lookup for NEW_GET_CONFIG, or through setZlogsDomainURI.
	 */
	private static URI dynamicZlogsDomainURI = null;
	/**
	 * Parsed once, lazily, from the "zlogs.domain" setting and never replaced afterwards.
	 */
	private static URI initialZlogsDomainURI = null;
	/**
	 * Once true, getZlogsDomainURI skips the server lookup, so that lookup runs at most once per
	 * process unless a domain was set explicitly first.
	 */
	private static boolean isdynamicZlogsDomainFetched = false;

	static {
		// The instance is created only so that the constructor can subscribe for config
		// notifications; the reference itself is not kept.
		new AgentConnectionManager();
	}
	/**
	 * Expiry time in milliseconds of the cached access token; the starting value of 0 forces a
	 * fetch on first use.
	 */
	private static long expiresBy = 0;
	private AgentConnectionManager(){
		// External agents never subscribe, so processNotification does not run for them and their
		// domain comes only from configuration.
		if(!(AgentConfigManager.AGENT_CONFIG.getBoolean("is.external"))){
			subscribeForNotification();
		}
	}
	//=============================================================

	private static final Logger LOGGER = Logger.getLogger(AgentConnectionManager.class.getName());

	//=============================================================
	// Utility Structures
	//=============================================================
	public enum UrlType{
		/**
		 * Each constant lists its paths in the fixed order ISC, token, internal, API key; getPath
		 * picks one of them by the configured mechanism.
		 */
		GET_CONFIG("getConfigurationByISC.zl", "getConfigurationByToken.zl", "getConfigurationInternal.zl", "getConfigurationByApiKey.zl"),
		UPDATE_INCOMING_RATE("updateIncomingRateByISC.zl", "updateIncomingRateByToken.zl", "updateIncomingRateInternal.zl", "updateIncomingRateByApiKey.zl"),
		UPDATE_THROTTLING_HISTORY("updateThrottlingHistoryByISC.zl", "updateThrottlingHistoryByToken.zl", "updateThrottlingHistoryInternal.zl", "updateThrottlingHistoryByApiKey.zl"),
		FILE_UPLOAD("uploadAgentByISC.zl", "uploadAgentByToken.zl", "uploadAgentInternal.zl", "uploadAgentByApiKey.zl"),
		METRICS_UPDATE("uploadAgentMetricsByISC.zl", "uploadAgentMetricsByToken.zl", "uploadAgentMetricsInternal.zl", "uploadAgentMetricsByApiKey.zl"),
		UPDATE_TOP_RATE_MESSAGES("updateTopRateMessagesByISC.zl", "updateTopRateMessagesByToken.zl", "updateTopRateMessagesInternal.zl", "updateTopRateMessagesByApiKey.zl"),
		/**
		 * Unlike the other constants, these paths carry no ".zl" suffix.
		 */
		HTTP_API("httplogapiByISC", "httplogapiByToken", "httplogapiInternal", "httplogapiByApiKey"),
		NEW_GET_CONFIG("getAgentConfigurationByISC.zl", "getAgentConfigurationByToken.zl", "getAgentConfigurationInternal.zl", "getAgentConfigurationByApiKey.zl");

		private final String 
			iscPath, 
			tokenPath, 
			internalPath,
			apiKey;

		/**
		 * Every path is normalised to start with a slash, so "getConfigurationByISC.zl" is stored
		 * as "/getConfigurationByISC.zl".
		 */
		UrlType(String iscPath, String tokenPath, String internalPath, String apiKey){
			this.iscPath = validate(iscPath);
			this.tokenPath = validate(tokenPath);
			this.internalPath = validate(internalPath);
			this.apiKey = validate(apiKey);
		}

		/**
		 * An empty string makes charAt(0) throw StringIndexOutOfBoundsException while the enum is
		 * being initialised.
		 */
		private static String validate(String path){
			if(path.charAt(0)!='/'){
				return "/"+path;
			}
			return path;
		}

		/**
		 * Fills the dynamic URI from the dynamic config only while it is still null and the config
		 * has a non-empty logserverDomain, so later config changes reach it only through
		 * processNotification.
		 */
		private static void initZlogsDomainURIIfNeeded() throws IOException, URISyntaxException {
			if(initialZlogsDomainURI==null){
				String domain = AgentConfigManager.AGENT_CONFIG.getString("zlogs.domain");
				initialZlogsDomainURI = new URI(domain);
			}
			if(dynamicZlogsDomainURI==null && AgentConfigManager.getAgentDynamicConfig()!=null
					&& !StringUtil.isEmptyOrNull(AgentConfigManager.getAgentDynamicConfig().logserverDomain)){
				dynamicZlogsDomainURI = new URI(AgentConfigManager.getAgentDynamicConfig().logserverDomain);
			}
		}

		private URI getZlogsDomainURI() throws IOException, LogException {
			try {
				initZlogsDomainURIIfNeeded();
				// External agents always use the configured domain and ignore any dynamic one.
				if(AgentConfigManager.AGENT_CONFIG.getBoolean("is.external")){
					return initialZlogsDomainURI;
				}
				// The flag is set before the request, so an IOException from getHttpsDomain
				// propagates and the lookup is not retried on later calls.
				if(this.equals(UrlType.NEW_GET_CONFIG) && isdynamicZlogsDomainFetched==false){
					isdynamicZlogsDomainFetched = true;
					URI newDynamicURI =  new URI(getHttpsDomain(initialZlogsDomainURI));
					// A server-reported domain that differs from the previously known one marks
					// the sources for clearing on the next config notification.
					if(dynamicZlogsDomainURI!=null && !newDynamicURI.toString().equals(dynamicZlogsDomainURI.toString())) {
						LOGGER.log(Level.INFO,"Old domain {0}, - new Domain {1}",new Object[] {dynamicZlogsDomainURI.toString(), newDynamicURI.toString() });
						logSourceNeedToBeCleared = true;
					}
					dynamicZlogsDomainURI = newDynamicURI;
				}
			} catch (URISyntaxException e) {
				// A malformed domain is only logged; the method still returns whichever URI is
				// already known.
				LOGGER.log(Level.SEVERE,"EXception while fetching agent domain",e);
			}
			// For example, with only "zlogs.domain" set and no dynamic domain, every constant
			// resolves to that configured URI.
			return dynamicZlogsDomainURI != null?dynamicZlogsDomainURI:initialZlogsDomainURI;
		}
		/**
		 * Queries /getAgentDomain.zl on the same scheme, host and port, and expects a body shaped
		 * like {"result":{"validDomain":...}}. The request goes through execute, so auth headers
		 * are added; a parse error or a non-success status becomes an IOException.
		 */
		private static String getHttpsDomain(URI httpDomain) throws IOException, URISyntaxException, LogException{
			URIBuilder b = new URIBuilder();
			b.setScheme(httpDomain.getScheme());
			b.setHost(httpDomain.getHost());
			b.setPort(httpDomain.getPort());
			b.setPath("/getAgentDomain.zl");
			HttpUriRequestBase getRequest = HttpClientUtil.constructHttpRequest(HTTPConstants.HTTPMethods.GET, b.toString(), null);
			CustomHttpResponse response = execute(getRequest);
			if(response.isSuccess()){
				try {
					JSONObject jsonResult = new JSONObject(response.getResponseBody()).getJSONObject("result");
					return jsonResult.getString("validDomain");
				} catch (Exception e) {
					throw new IOException(e);
				}
			}
			throw new IOException("Error get response " + response.getStatusCode() + "from server");
		}



		/**
		 * Overwrites only scheme, host, port and path on the caller's builder, so any query
		 * parameters the caller already set are kept.
		 */
		public void fillDomainAndPath(URIBuilder uriBuilder) throws IOException, LogException{
			URI uri = getZlogsDomainURI();
			uriBuilder.setScheme(uri.getScheme());
			uriBuilder.setHost(uri.getHost());
			uriBuilder.setPort(uri.getPort());
			uriBuilder.setPath(getPath());
		}

		public String getUrl() throws IOException, LogException{
			URI uri = getZlogsDomainURI();
			// Starts from the full domain URI, so only the path is replaced and any query in the
			// configured domain survives.
			URIBuilder b = new URIBuilder(uri);
			b.setPath(getPath());
			return b.toString();
		}

		/**
		 * Always builds a plain http URL from the IP and port; an address that does not parse is
		 * logged and yields null.
		 */
		public String getUrl(IPAddressAndPort ipToUpload) {
			URI ipPortURI = null;
			try {
				ipPortURI = new URI("http"+"://"+ipToUpload.ip+":"+ipToUpload.port);
			} catch (Exception e) {
				LOGGER.log(Level.WARNING,"Exception while creating url",e);
				return null;
			}
			URIBuilder b = new URIBuilder(ipPortURI);
			b.setPath(getPath());
			return b.toString();
		}

		private String getPath(){
			AgentConfig.AuthMechanism authMechanism = AgentConfigManager.AGENT_CONFIG.getEnum("authentication.mechanism",
										AgentConfig.AuthMechanism.class);
			switch (authMechanism) {
				case NONE:
					return internalPath;
				case ISC_SIGN:
					return iscPath;
				case API_TOKEN:
					return tokenPath;
				case API_KEY:
					return apiKey;
				default:
					return null;
			}
		}

		/**
		 * Despite the throws clause, a malformed domain is logged and returns null rather than
		 * throwing.
		 */
		public String getUrl(String fileUploadDomain) throws Exception {
			String ipAddressAndPort = null;
			try {
				URI uri = new URI(fileUploadDomain);
				URIBuilder b = new URIBuilder(uri);
				b.setPath(getPath());
				ipAddressAndPort = b.toString();
			} catch (Exception e) {
				LOGGER.log(Level.WARNING,"Exception while creating url",e);
				return null;
			}
			return ipAddressAndPort;
		}
	}
	//=============================================================


	public static CustomHttpResponse execute(HttpUriRequestBase request) throws IOException, LogException {
		return execute(request, HttpClientContext.create());
	}

	public static CustomHttpResponse execute(HttpUriRequestBase request, HttpClientContext context) throws IOException, LogException {
		// The version header is added on every request, whatever the authentication mechanism.
		request.addHeader("LogAgentVersion", LogClientUtil.getAgentMilestone());

		AgentConfig.AuthMechanism authMechanism = AgentConfigManager.AGENT_CONFIG.getEnum("authentication.mechanism",
										AgentConfig.AuthMechanism.class);
		if(authMechanism == AgentConfig.AuthMechanism.ISC_SIGN){
			// For ISC no header is added here; only a context flag is set, and the signing is left
			// to the request interceptor that AgentHTTPClient installs.
			context.setAttribute("com.zoho.logs.need.isc.signature", true);
		}else if(authMechanism == AgentConfig.AuthMechanism.API_TOKEN) {
			String token = getAccessToken();
			// A null token means the refresh failed, and it has already been logged in
			// getAccessToken.
			if (token == null) {
				throw new IOException("Unable to get access token");
			}
			request.addHeader("Authorization", "Zoho-oauthtoken " + token);
		} else if (authMechanism == AgentConfig.AuthMechanism.API_KEY){
			request.addHeader("Authorization", "Zoho-enczapikey " + getApiKey());
		}

		return AgentHTTPClient.getInstance().execute(request, context);
	}

	private static String getAccessToken() {
		try {
			// Refreshes when no token is cached or the current time has reached expiresBy;
			// otherwise the cached token is reused.
			if (StringUtil.isEmptyOrNull(accessToken) || DateUtil.getCurrentTimeMillis() >= expiresBy) {
				validateApiTokenCredentials();
				Tuple<String, Long> accessTokenTuple = OAuth2Util.getAccessToken(AgentConfigManager.AGENT_CONFIG.getString("api.client.id"), AgentConfigManager.AGENT_CONFIG.getString("api.client.secret"), AgentConfigManager.AGENT_CONFIG.getString("api.refresh.token"), AgentConfigManager.AGENT_CONFIG.getString("iam.domain"));
				accessToken = accessTokenTuple.t1();
				// The tuple's second value is added to the current time in milliseconds minus a
				// 500 ms margin; with a value of 3600000 at time T, expiresBy becomes T+3599500.
				expiresBy = DateUtil.getCurrentTimeMillis() + accessTokenTuple.t2() - 500;
			}
			return accessToken;
		} catch (Exception e) {
			// Any failure, including missing credentials, returns null and leaves the previously
			// cached token and expiry unchanged.
			LOGGER.log(Level.SEVERE, "Exception while getting Access Token", e);
			return null;
		}
	}
	
	/**
	 * An empty or null key is reported as an IOException before any header is built.
	 */
	private static String getApiKey() throws IOException {
		if (StringUtil.isEmptyOrNull(AgentConfigManager.AGENT_CONFIG.getString("api.key"))) {
			LOGGER.log(Level.SEVERE, "Api Key is not configured. Kindly configure Api Key in logging.properties file.");
			throw new IOException("Api key not configured");
		}
		return AgentConfigManager.AGENT_CONFIG.getString("api.key");
	}

	/**
	 * Set by getZlogsDomainURI when the server reports a new domain, then consumed and reset by
	 * the next processNotification.
	 */
	private static boolean logSourceNeedToBeCleared = false;
	@Override
	protected boolean processNotification() {
		if(logSourceNeedToBeCleared) {
			AgentConfigManager.clearExistingSources();
			logSourceNeedToBeCleared = false;
		}
		// With no dynamic config the current URI stays; an empty logserverDomain drops the dynamic
		// URI so the initial one is used; a different value replaces it, and a value that fails to
		// parse leaves the previous URI in place.
		if(AgentConfigManager.getAgentDynamicConfig() == null) {
			// No dynamic config yet, keep the current domain
		}else if(StringUtil.isEmptyOrNull(AgentConfigManager.getAgentDynamicConfig().logserverDomain)){
			dynamicZlogsDomainURI = null;
		}else if(dynamicZlogsDomainURI == null || !dynamicZlogsDomainURI.toString().equals(AgentConfigManager.getAgentDynamicConfig().logserverDomain)) {
			try {
				dynamicZlogsDomainURI = new URI(AgentConfigManager.getAgentDynamicConfig().logserverDomain);
			} catch (URISyntaxException e) {
			}
		}
		return true;
	}

	/**
	 * Matches on both the exception type and a fragment of its message, so any exception with a
	 * null message is never treated as known.
	 */
	public static boolean isKnownException(Exception e){
		return (e instanceof IOException && e.getMessage()!=null && e.getMessage().equals("Unable to process this request, retry after some time"))
				||(e instanceof ConnectException && e.getMessage()!=null && e.getMessage().contains("Connection refused"))
				||(e instanceof SSLException && e.getMessage()!=null && e.getMessage().contains("Connection reset"))
				||(e instanceof NoHttpResponseException && e.getMessage()!=null && e.getMessage().contains("The target server failed to respond"))
				||(e instanceof SSLHandshakeException && e.getMessage()!=null && e.getMessage().contains("Remote host terminated the handshake"))
				||(e instanceof ConnectTimeoutException && e.getMessage()!=null && e.getMessage().contains("Read timed out"))
				||(e instanceof SocketTimeoutException && e.getMessage()!=null && e.getMessage().contains("Read timed out"))
				||(e instanceof SocketException && e.getMessage()!=null && e.getMessage().contains("Broken pipe"))
				||(e instanceof NoRouteToHostException && e.getMessage()!=null && e.getMessage().contains("No route to host"))
				||(e instanceof UnknownHostException && e.getMessage()!=null && e.getMessage().contains("Name or service not known"));
	}

	/**
	 * Also marks the domain as fetched, so a later NEW_GET_CONFIG call does not replace this URI
	 * with a server lookup.
	 */
	public static void setZlogsDomainURI(URI zlogsDomainURI) {
		dynamicZlogsDomainURI = zlogsDomainURI;
		isdynamicZlogsDomainFetched = true;
	}

	private static void validateApiTokenCredentials() throws IOException {
		// All four settings are required; any one of them empty or null stops the token request.
		boolean credsEmpty = StringUtil.isEmptyOrNull(AgentConfigManager.AGENT_CONFIG.getString("api.client.id"))
				|| StringUtil.isEmptyOrNull(AgentConfigManager.AGENT_CONFIG.getString("api.client.secret"))
				|| StringUtil.isEmptyOrNull(AgentConfigManager.AGENT_CONFIG.getString("api.refresh.token"))
				|| StringUtil.isEmptyOrNull(AgentConfigManager.AGENT_CONFIG.getString("iam.domain"));
		if (credsEmpty) {
			throw new IOException("API Token credentials not configured properly.");
		}
	}
}
