package com.zoho.logs.common.util.http;

import com.zoho.logs.shaded.org.apache.hc.client5.http.classic.methods.HttpPost;
import com.zoho.logs.shaded.org.apache.hc.client5.http.classic.methods.HttpUriRequestBase;
import com.zoho.logs.shaded.org.apache.hc.client5.http.entity.UrlEncodedFormEntity;
import com.zoho.logs.shaded.org.apache.hc.core5.http.NameValuePair;

import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Fluent builder of a request from a base URL (scheme and host) and a path.
 */
public class HttpRequestBuilder {
	private final String baseUrl;
	private String path = "";
	private List<NameValuePair> formBody;

	private HttpRequestBuilder(String baseUrl) {
		this.baseUrl = baseUrl;
	}

	public static HttpRequestBuilder post(String baseUrl) {
		return new HttpRequestBuilder(baseUrl);
	}

	public HttpRequestBuilder path(String path) {
		this.path = path;
		return this;
	}

	/**
	 * Sent as a UTF-8 application/x-www-form-urlencoded body.
	 */
	public HttpRequestBuilder formBody(List<NameValuePair> formBody) {
		this.formBody = formBody;
		return this;
	}

	/**
	 * Exactly one slash joins the base URL and the path.
	 */
	public HttpUriRequestBase build() {
		String base = baseUrl.endsWith("/") ? baseUrl.substring(0, baseUrl.length() - 1) : baseUrl;
		String uri = path == null || path.isEmpty() ? base : base + (path.startsWith("/") ? path : "/" + path);
		HttpPost request = new HttpPost(uri);
		if (formBody != null) {
			request.setEntity(new UrlEncodedFormEntity(formBody, StandardCharsets.UTF_8));
		}
		return request;
	}
}
