package com.zoho.logs.logclient.grpc;

import java.util.Map;

/**
 * What one gRPC call keeps for its access log: its request id and its request and response
 * headers.
 */
public class GrpcRequestContext {

    private volatile String reqId;
    private volatile Map<String, String> requestHeaders;
    private volatile Map<String, String> responseHeaders;

    public String getReqId() {
        return reqId;
    }

    public void setReqId(String reqId) {
        this.reqId = reqId;
    }

    public Map<String, String> getRequestHeaders() {
        return requestHeaders;
    }

    public void setRequestHeaders(Map<String, String> requestHeaders) {
        this.requestHeaders = requestHeaders;
    }

    public Map<String, String> getResponseHeaders() {
        return responseHeaders;
    }

    public void setResponseHeaders(Map<String, String> responseHeaders) {
        this.responseHeaders = responseHeaders;
    }
}
