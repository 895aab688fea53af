package com.zoho.logs.common.util.http;

import com.zoho.logs.common.jsonorg.JSONArray;
import com.zoho.logs.common.jsonorg.JSONObject;
import com.zoho.logs.shaded.org.apache.hc.core5.http.ClassicHttpResponse;
import com.zoho.logs.shaded.org.apache.hc.core5.http.ParseException;
import com.zoho.logs.shaded.org.apache.hc.core5.http.io.entity.EntityUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * A response read in full inside the client's response handler: status and body stay available
 * after the connection has gone back to the pool.
 */
public class CustomHttpResponse {
	private final int statusCode;
	private final String responseBody;

	public CustomHttpResponse(ClassicHttpResponse response) throws IOException {
		this.statusCode = response.getCode();
		try {
			this.responseBody = response.getEntity() == null ? null : EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
		} catch (ParseException e) {
			throw new IOException("Unable to read the response body", e);
		}
	}

	public int getStatusCode() {
		return statusCode;
	}

	/**
	 * Any 2xx status.
	 */
	public boolean isSuccess() {
		return statusCode >= 200 && statusCode < 300;
	}

	public String getResponseBody() {
		return responseBody;
	}

	/**
	 * Null when the body is absent or cannot be read as the type.
	 */
	public <T> T getResponseBodyAs(Class<T> type) {
		return getResponseBodyAs(type, false);
	}

	/**
	 * The body as a String, JSONObject or JSONArray. With throwOnFailure, a body that cannot be read
	 * as the type throws IllegalStateException whose cause is the parse failure; otherwise it gives
	 * null.
	 */
	public <T> T getResponseBodyAs(Class<T> type, boolean throwOnFailure) {
		try {
			if (type == String.class) {
				return type.cast(responseBody);
			} else if (type == JSONObject.class) {
				return type.cast(new JSONObject(responseBody));
			} else if (type == JSONArray.class) {
				return type.cast(new JSONArray(responseBody));
			}
			throw new IllegalArgumentException("Unsupported response type " + type.getName());
		} catch (RuntimeException e) {
			if (throwOnFailure) {
				throw new IllegalStateException("Response body is not a " + type.getSimpleName(), e);
			}
			return null;
		}
	}

	@Override
	public String toString() {
		return "HTTP " + statusCode + " " + responseBody;
	}
}
