package com.zoho.logs.common.util;

import com.adventnet.iam.security.ActionRule;
import com.adventnet.iam.security.IAMSecurityException;
import com.adventnet.iam.security.SecurityFilterProperties;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.iam.security.URLRule;
import com.zoho.logs.common.jsonorg.JSONArray;
import com.zoho.logs.common.jsonorg.JSONObject;
import com.zoho.logs.common.util.containers.Tuple;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.codec.binary.Base64;

/**
 * This class contains the util methods for connecting with a URL.
 */

public class ConnectionUtil {

	/**
	 * Shared by every method here; failures are logged rather than rethrown in most paths.
	 */
	private static final Logger LOGGER = Logger.getLogger(ConnectionUtil.class.getName());

	/**
	 * Null-safe, so finally blocks can call it even when opening the connection failed.
	 */
	public static void disconnect(HttpURLConnection connection) {
		if(connection == null) {
			return;
		}
		connection.disconnect();
	}

	/**
	 * When signing is requested the signature is added to the query string before the URL is
	 * parsed.
	 */
	private static HttpURLConnection openConnection(String urlString, boolean isISCSignatureNeeded) throws Exception {
		if(isISCSignatureNeeded) {
			urlString = appendSignature(urlString);
		}
		URL url = new URL(urlString);
		HttpURLConnection httpURLConnection = openConnection(url);
		return httpURLConnection;
	}

	private static HttpURLConnection openConnection(URL url) throws IOException {
		// noProxy is a static flag, so setNoProxy changes how every later connection from this
		// class is opened.
		return (HttpURLConnection) (HttpURLConnection) (noProxy ? url.openConnection(Proxy.NO_PROXY) : url.openConnection());
	}

	/**
	 * If signing fails the URL is returned unchanged and the request goes out unsigned.
	 */
	private static String appendSignature(String url) {
		try {
			StringBuilder sb = new StringBuilder(url);
			// Uses "&" if the URL already has a query string, e.g. "h/p?a=1" becomes
			// "h/p?a=1&iscsignature=...".
			sb.append(url.contains("?") ? "&" : "?");
			sb.append("iscsignature").append("=").append(SecurityUtil.sign());
			return sb.toString();
		}
		catch (Exception e) {
			if(e instanceof IAMSecurityException) {
				LOGGER.log(Level.WARNING, "IAMSecurityException while appending the signature due to {0}", e.getMessage());
			}
			else {
				LOGGER.log(Level.SEVERE, "Exception while getting the signature ", e);
			}
			return url;
		}
	}

	/**
	 * Never signs the URL. Any failure to open or connect returns false instead of throwing.
	 */
	public static boolean checkConnection(String urlString) {
		HttpURLConnection connection = null;
		try {
			connection = openConnection(urlString, false);
			connection.connect();
			return true;
		}
		catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception while connecting the url "+urlString, e);
			return false;
		}
		finally {
			disconnect(connection);
		}
	}

	/**
	 * This method gets the next back off timeout value based on the given input params
	 * @param initialTimeout the initial timeout
	 * @param backOffRate the back off rate.
	 * @param retryCount the retry count
	 * @param maxTimeout the maximum timeout
	 * @return Next back off timeout value
	 */
	public static long getNextBackOff(int initialTimeout, float backOffRate, int retryCount, long maxTimeout) {
		// Grows linearly with retryCount, then is capped. Example: initialTimeout 1000, rate 0.5,
		// retryCount 3 gives 1000 + 1500 = 2500. A retryCount of 0 gives initialTimeout.
		long returnValue = initialTimeout + (long)(initialTimeout * backOffRate * retryCount);
		return returnValue > maxTimeout ? maxTimeout : returnValue;
	}

	/**
	 * This method gets the next back off timeout value based on the given input params
	 * @param initialTimeout the initial timeout
	 * @param retryCount the retry count
	 * @param maxTimeout the maximum timeout
	 * @return Next back off timeout value
	 */
	public static long getNextBackOff(int initialTimeout, int retryCount, long maxTimeout) {
		// Uses a fixed back-off rate of 0.5.
		return getNextBackOff(initialTimeout, 0.5F, retryCount, maxTimeout);
	}

	/**
	 * Returns null when no "ROOT" security config is loaded. The caller then decides on signing
	 * without a rule.
	 */
	private static URLRule getURLRule(String url) {
		SecurityFilterProperties securityFilterConfig = SecurityFilterProperties
				.getInstance("ROOT");
		if(securityFilterConfig == null) {
			return null;
		}
		String contextPath	= getContextPath(url);
		if(contextPath.contains("?")) {
			contextPath		= contextPath.substring(0, contextPath.lastIndexOf("?"));
		}
		URLRule urlRule		= securityFilterConfig.getURLRule("/"+contextPath);
		return urlRule;
	}

	/**
	 * String.split drops trailing empty strings, so for "h/a/b/" this returns "b", not "".
	 */
	private static String getContextPath(String url) {
		String[] path		= url.split("/");
		String contextPath	= path[path.length-1];
		return contextPath;
	}

	/**
	 * Read by every openConnection(URL) call.
	 */
	private static boolean noProxy = false;

	public static void setNoProxy(boolean no_proxy) {
		noProxy = no_proxy;
	}

	/**
	 * The "?" prefix is added only when the builder is empty, so the builder must hold just the
	 * query part. Example: "" becomes "?a=1", then "?a=1&b=2". A null value is written as "null".
	 */
	public static void appendParam(StringBuilder paramQryStr, String paramName, Object paramValue) {
		String paramVal = String.valueOf(paramValue);
		if(paramQryStr.length() == 0) {
			paramQryStr.append("?").append(paramName).append("=").append(paramVal);
		}
		else {
			paramQryStr.append("&").append(paramName).append("=").append(paramVal);
		}
	}

	/**
	 * A matching URL rule decides signing through its internal flag. With no rule, the URL is
	 * signed only in multi-master mode.
	 */
	private static HttpURLConnection openConnection(String method, String url) throws Exception {
		URLRule urlRule	= getURLRule(url);
		if(urlRule != null) {
			ActionRule rule		= urlRule.getActionRule(method, null);
			return openConnection(url, rule.isInternal());
		}
		if(CommonUtil.isMultiMaster()) {
			return openConnection(url, true);
		}
		else {
			return openConnection(url, false);
		}
	}

	private static HttpURLConnection getConnectionFromURL(String method, String url, Integer readTimeout, String formData, String contentType, Boolean iscSignature, boolean isBasicAuth, Consumer<HttpURLConnection> finallyFn) throws Exception {
		// A null iscSignature means the choice is left to the URL rule or the multi-master check.
		HttpURLConnection connection	= iscSignature == null ? openConnection(method, url) : openConnection(url, iscSignature.booleanValue());
		if(readTimeout != null) {
			connection.setReadTimeout(readTimeout);
		}
		if(contentType != null) {
			connection.setRequestProperty("Content-Type", contentType);
		}
		if(isBasicAuth) {
			// The credentials are taken from the part of the url before "@", without the "http://" or "https://" prefix
			String basicAuth	= "Basic " + new String(new Base64().encode(url.split("@")[0].replace("https://", "").replace("http://", "").getBytes()));
			connection.setRequestProperty ("Authorization", basicAuth);
		}
		// Runs before the POST setup and before connect, so it can still set headers and
		// properties.
		if(finallyFn != null) {
			finallyFn.accept(connection);
		}
		if("POST".equalsIgnoreCase(method)) {
			// The method and the doOutput flag must be set before getOutputStream is called. Once
			// the request has started they can no longer be changed.
			connection.setRequestMethod("POST");
			connection.setDoInput(true);
			connection.setDoOutput(true);
			// The connect timeout is set only for POST. GET uses the platform default.
			connection.setConnectTimeout(30000);
			// Send the Data
			if(formData != null) {
				// Getting the output stream starts the request, so the connect() call below has no
				// further effect for POST with a body.
				OutputStreamWriter out = new OutputStreamWriter(connection.getOutputStream(), StandardCharsets.UTF_8);
				out.write(formData);
				out.flush();
			}
		}
		connection.connect();
		return connection;
	}

	/**
	 * Types other than String, JSONObject and JSONArray yield null data, but the status is still
	 * returned.
	 */
	private static <V> V transformInputStream(InputStream is, Class<V> typeClass) throws Exception {
		if(String.class.equals(typeClass)) {
			return (V) StringUtil.convertStreamToString(is, true);
		}
		else if(JSONObject.class.equals(typeClass)) {
			return (V) new JSONObject(is);
		}
		else if(JSONArray.class.equals(typeClass)) {
			return (V) new JSONArray(is);
		}
		else {
			return null;
		}
	}

	/**
	 * This sets the request Content-Type from the expected response type, not from formData.
	 */
	private static <V> String getContentType(Class<V> typeClass) throws Exception {
		if(JSONObject.class.equals(typeClass) || JSONArray.class.equals(typeClass)) {
			return "application/json";
		}
		return null;
	}

	/**
	 * Params:
	 * @param <V> Expected Type
	 * @param url url
	 * @param isGet isGet
	 * @param timeOut timeOut
	 * @param formData formData (if any)
	 * @param isBasicAuth type of connection Authorization
	 * @param returnTypeClass Expected Return Type needed
	 * @param iscSignature iscSignature
	 * @param finallyFn applied to the connection before it is connected (if any)
	 * @return Tuple of status code and data if the call is success, null otherwise
	 * @throws Exception The exception
	 */
	public static <V> Tuple<Integer, V> dataFromUrl(String url, boolean isGet, Integer timeOut, String formData, boolean isBasicAuth, Class<V> returnTypeClass, Boolean iscSignature, Consumer<HttpURLConnection> finallyFn) throws Exception {
		HttpURLConnection connection = null;
		try {
			connection = getConnectionFromURL(isGet ? "GET" : "POST", url, timeOut, formData, getContentType(returnTypeClass), iscSignature, isBasicAuth, finallyFn);
			// The body is read before the status. HttpURLConnection throws on 4xx/5xx here, so
			// those responses come back as null rather than as a tuple with that status.
			V returnObj  = transformInputStream(connection.getInputStream(), returnTypeClass);
			int status   = connection.getResponseCode();
			// Non-200 statuses are logged at INFO and 200 at FINE.
			LOGGER.log(status != HttpURLConnection.HTTP_OK ? Level.INFO : Level.FINE, "Status code for {0}.", status);
			LOGGER.log(Level.FINER, "Data got is {0}.", returnObj);
			return new Tuple<Integer, V>(status, returnObj);
		}
		catch (Exception e) {
			// Exceptions are swallowed here, so callers see null even though the method declares
			// Exception.
			LOGGER.log(Level.SEVERE, "Exception obtaining data from url", e);
		}
		finally {
			disconnect(connection);
		}
		return null;
	}

	/**
	 * Params:
	 * @param <V> Expected Type
	 * @param url url
	 * @param isGet isGet
	 * @param timeOut timeOut
	 * @param formData formData (if any)
	 * @param isBasicAuth type of connection Authorization
	 * @param returnTypeClass Expected Return Type needed
	 * @param iscSignature iscSignature
	 * @return Tuple of status code and data if the call is success, null otherwise
	 * @throws Exception The exception
	 */
	public static <V> Tuple<Integer, V> dataFromUrl(String url, boolean isGet, Integer timeOut, String formData, boolean isBasicAuth, Class<V> returnTypeClass, Boolean iscSignature) throws Exception {
		return dataFromUrl(url, isGet, timeOut, formData, isBasicAuth, returnTypeClass, iscSignature, null);
	}

	/**
	 * Param:
	 * @param <V> Expected Type
	 * @param url url
	 * @param isGet isGet
	 * @param timeOut timeOut
	 * @param formData formData (if any)
	 * @param returnTypeClass Expected Return Type needed
	 * @return Tuple of status code and data if the call is success, null otherwise
	 * @throws Exception The exception
	 */
	public static <V> Tuple<Integer, V> dataFromUrl(String url, boolean isGet, Integer timeOut, String formData, Class<V> returnTypeClass) throws Exception {
		return dataFromUrl(url, isGet, timeOut, formData, false, returnTypeClass, null);
	}

	/**
	 * Param:
	 * @param <V> Expected Type
	 * @param url url
	 * @param isGet isGet
	 * @param formData formData (if any)
	 * @param returnTypeClass Expected Return Type needed
	 * @return Tuple of status code and data if the call is success, null otherwise
	 * @throws Exception The exception
	 */
	public static <V> Tuple<Integer, V> dataFromUrl(String url, boolean isGet, String formData, Class<V> returnTypeClass) throws Exception {
		return dataFromUrl(url, isGet, 30000, formData, returnTypeClass);
	}

	/**
	 * Param:
	 * @param <V> Expected Type
	 * @param url url
	 * @param returnTypeClass Expected Return Type needed
	 * @param iscSignature iscSignature
	 * @return Tuple of status code and data if the call is success, null otherwise
	 * @throws Exception The exception
	 */
	public static <V> Tuple<Integer, V> dataFromGetUrl(String url, Class<V> returnTypeClass, Boolean iscSignature) throws Exception {
		return dataFromUrl(url, true, 30000, null, false, returnTypeClass, iscSignature);
	}

	/**
	 * Param:
	 * @param <V> Expected Type
	 * @param url url
	 * @param returnTypeClass Expected Return Type needed
	 * @return Tuple of status code and data if the call is success, null otherwise
	 * @throws Exception The exception
	 */
	public static <V> Tuple<Integer, V> dataFromGetUrl(String url, Class<V> returnTypeClass) throws Exception {
		return dataFromUrl(url, true, 30000, null, returnTypeClass);
	}

	/**
	 * Param:
	 * @param <V> Expected Type
	 * @param url url
	 * @param isBasicAuth isBasicAuth (basic auth is always used)
	 * @param returnTypeClass Expected Return Type needed
	 * @return Tuple of status code and data if the call is success, null otherwise
	 * @throws Exception The exception
	 */
	public static <V> Tuple<Integer, V> dataFromGetUrl(String url, boolean isBasicAuth, Class<V> returnTypeClass) throws Exception {
		return dataFromUrl(url, true, 30000, null, true, returnTypeClass, null);
	}

	/**
	 * Param:
	 * @param <V> Expected Type
	 * @param url url
	 * @param timeOut timeOut
	 * @param returnTypeClass Expected Return Type needed
	 * @return Tuple of status code and data if the call is success, null otherwise
	 * @throws Exception The exception
	 */
	public static <V> Tuple<Integer, V> dataFromGetUrl(String url, Integer timeOut, Class<V> returnTypeClass) throws Exception {
		return dataFromUrl(url, true, timeOut, null, returnTypeClass);
	}

	/**
	 * Param:
	 * @param <V> Expected Type
	 * @param url url
	 * @param formData formData (if any)
	 * @param returnTypeClass Expected Return Type needed
	 * @param iscSignature iscSignature
	 * @return Tuple of status code and data if the call is success, null otherwise
	 * @throws Exception The exception
	 */
	public static <V> Tuple<Integer, V> dataFromPostUrl(String url, String formData, Class<V> returnTypeClass, Boolean iscSignature) throws Exception {
		return dataFromUrl(url, false, 30000, formData, false, returnTypeClass, iscSignature);
	}

	/**
	 * Param:
	 * @param <V> Expected Type
	 * @param url url
	 * @param formData formData (if any)
	 * @param returnTypeClass Expected Return Type needed
	 * @return Tuple of status code and data if the call is success, null otherwise
	 * @throws Exception The exception
	 */
	public static <V> Tuple<Integer, V> dataFromPostUrl(String url, String formData, Class<V> returnTypeClass) throws Exception {
		return dataFromPostUrl(url, 30000, formData, returnTypeClass);
	}

	/**
	 * Param:
	 * @param <V> Expected Type
	 * @param url url
	 * @param formData formData (if any)
	 * @param returnTypeClass Expected Return Type needed
	 * @param iscSignatureNeeded iscSignatureNeeded
	 * @return Tuple of status code and data if the call is success, null otherwise
	 * @throws Exception The exception
	 */
	public static <V> Tuple<Integer, V> dataFromPostUrlForAgent(String url, String formData, Class<V> returnTypeClass, boolean iscSignatureNeeded) throws Exception {
		// The boolean is boxed to a non-null Boolean, so the URL-rule lookup is always skipped.
		return dataFromUrl(url, false, 30000, formData, false, returnTypeClass, iscSignatureNeeded);
	}

	/**
	 * Param:
	 * @param <V> Expected Type
	 * @param url url
	 * @param timeOut timeOut
	 * @param formData formData (if any)
	 * @param returnTypeClass Expected Return Type needed
	 * @return Tuple of status code and data if the call is success, null otherwise
	 * @throws Exception The exception
	 */
	public static <V> Tuple<Integer, V> dataFromPostUrl(String url, Integer timeOut, String formData, Class<V> returnTypeClass) throws Exception {
		return dataFromUrl(url, false, timeOut, formData, returnTypeClass);
	}

	/**
	 * The connection is not connected explicitly here; the caller owns the returned stream, and
	 * closing it sends the request, reads the status and disconnects. Returns null on any failure.
	 */
	public static OutputStream getOutputStreamForURL(String url, String contentType) {
		try {
			HttpURLConnection con	= openConnection("POST", url);
			con.setDoOutput(true);
			con.setRequestMethod("POST");
			con.setRequestProperty("Content-Type", contentType);
			return new FilterOutputStream(con.getOutputStream()) {
				@Override
				public void write(byte[] b, int off, int len) throws IOException {
					out.write(b, off, len);
				}

				@Override
				public void close() throws IOException {
					try {
						super.close();
						con.getResponseCode();
					}
					finally {
						disconnect(con);
					}
				}
			};
		}
		catch (Exception e) {
			LOGGER.log(Level.INFO, "Exception in connecting to url "+url, e);
		}
		return null;
	}

	public static <V> boolean isRequestSuccess(Tuple<Integer, V> response) {
		// Only exactly 200 counts as success; other 2xx codes and a null response do not.
		return response != null && response.t1() == HttpURLConnection.HTTP_OK;
	}
}
