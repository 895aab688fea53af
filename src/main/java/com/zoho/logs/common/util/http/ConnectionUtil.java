package com.zoho.logs.common.util.http;

import com.zoho.logs.common.jsonorg.JSONObject;
import com.zoho.logs.logclient.security.SecurityFrameworkFactory;
import com.zoho.logs.shaded.org.apache.http.HttpRequestInterceptor;
import com.zoho.logs.shaded.org.apache.http.HttpResponse;
import com.zoho.logs.shaded.org.apache.http.client.methods.HttpRequestBase;
import com.zoho.logs.shaded.org.apache.http.client.protocol.HttpClientContext;
import com.zoho.logs.shaded.org.apache.http.impl.client.CloseableHttpClient;
import com.zoho.logs.shaded.org.apache.http.impl.client.HttpClients;
import com.zoho.logs.shaded.org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import com.zoho.logs.shaded.org.apache.http.pool.PoolStats;
import com.zoho.logs.shaded.org.apache.http.util.EntityUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * A pooled HTTP client shared by the agent's calls to the log server. A request whose context sets
 * the attribute NEED_ISC_SIGNATURE to true is signed before it is sent. The caller consumes the
 * response entity.
 */
public class ConnectionUtil {
	static final String NEED_ISC_SIGNATURE = "com.zoho.logs.need.isc.signature";

	private static final PoolingHttpClientConnectionManager CONNECTION_MANAGER = new PoolingHttpClientConnectionManager();
	private static final CloseableHttpClient CLIENT = HttpClients.custom().setConnectionManager(CONNECTION_MANAGER)
			.addInterceptorLast((HttpRequestInterceptor) (request, context) -> {
				if (Boolean.TRUE.equals(context.getAttribute(NEED_ISC_SIGNATURE))) {
					try {
						request.addHeader("Authorization", "SystemAuth " + SecurityFrameworkFactory.sign());
					} catch (Exception e) {
						throw new IOException(e);
					}
				}
			}).build();

	private ConnectionUtil() {
	}

	public static HttpResponse execute(HttpRequestBase request, HttpClientContext context) throws IOException {
		return CLIENT.execute(request, context);
	}

	/**
	 * Any 2xx status.
	 */
	public static boolean isSuccess(HttpResponse response) {
		int status = response.getStatusLine().getStatusCode();
		return status >= 200 && status < 300;
	}

	/**
	 * Reads the whole body as a String or JSONObject; the entity is consumed.
	 */
	public static <V> V getResponseAs(HttpResponse response, Class<V> type) throws IOException {
		String body = response.getEntity() == null ? null : EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
		if (type == JSONObject.class) {
			return type.cast(new JSONObject(body));
		}
		return type.cast(body);
	}

	public static PoolStats getConnectionStats() {
		return CONNECTION_MANAGER.getTotalStats();
	}
}
