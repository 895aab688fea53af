/*
 * Records one access-log entry for each gRPC server call. interceptCall timestamps the call,
 * creates a request ID and saves the request headers in a GrpcRequestContext. It puts that context
 * in the gRPC Context and wraps the call so that sendHeaders saves the response headers and close
 * builds and sends the entry. buildLog reads the same context back through GrpcRequestContextKey,
 * and toMap and getHeaders turn Metadata into name/value lists without the sensitive keys.
 */
package com.zoho.logs.logclient.grpc;

import com.zoho.logs.common.date.DateTimeUtil;
import com.zoho.logs.logclient.LogClientThreadLocal;
import com.zoho.logs.logclient.LogClientUtil;
import com.zoho.logs.logclient.util.logging.LoggerUtil;
import com.zoho.logs.logclient.v2.LogAPI;
import com.zoho.logs.logclient.v2.json.ZLList;
import com.zoho.logs.logclient.v2.json.ZLMap;
import com.zoho.logs.shaded.com.google.common.collect.ImmutableSet;

import io.grpc.Context;
import io.grpc.Contexts;
import io.grpc.ForwardingServerCall;
import io.grpc.Grpc;
import io.grpc.Metadata;
import io.grpc.MethodDescriptor;
import io.grpc.ServerCall;
import io.grpc.ServerCallHandler;
import io.grpc.ServerInterceptor;
import io.grpc.Status;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Server interceptor to log gRPC access logs.
 */
public class GrpcAccessLogInterceptor implements ServerInterceptor {

    private static final Logger LOGGER = Logger.getLogger(GrpcAccessLogInterceptor.class.getName());

    private static final String GRPC_METHOD = "grpc_method";
    private static final String GRPC_SERVICE = "grpc_service";
    private static final String CALL_TYPE = "call_type";
    private static final String AUTHORITY = "authority";
    private static final String STATUS_DESCRIPTION = "status_description";

    /**
     * Each new instance installs a provider on LogClientThreadLocal that looks up the request ID
     * in the gRPC Context of the current call.
     */
    public GrpcAccessLogInterceptor() {
        LogClientThreadLocal.setContextProvider(new GrpcRequestContextProvider());
    }

    /**
     * Metadata keys that are never written to the access log.
     */
    private static final ImmutableSet<String> SENSITIVE_METADATA_KEYS = ImmutableSet.of(
            "authorization",
            "cookie",
            "set-cookie",
            "proxy-authorization"
    );

    @Override
    public <ReqT, RespT> ServerCall.Listener<ReqT> interceptCall(ServerCall<ReqT, RespT> call, Metadata headers, ServerCallHandler<ReqT, RespT> next) {
        // Taken first so that time_taken covers everything from interception until close; the same
        // value is also used for both timestamp fields of the entry.
        long startMillis = DateTimeUtil.getCurrentTimeMillis();
        // Must run before getRequestID below, so that the context stores the ID generated for this
        // call.
        LogClientThreadLocal.generateRequestIDForNonInstrumentedRequest();

        MethodDescriptor<ReqT, RespT> method = call.getMethodDescriptor();

        GrpcRequestContext grpcRequestContext = new GrpcRequestContext();
        grpcRequestContext.setReqId(LogClientThreadLocal.getRequestID());
        grpcRequestContext.setRequestHeaders(toMap(headers));

        final ServerCall<ReqT, RespT> loggingCall = new ForwardingServerCall.SimpleForwardingServerCall<ReqT, RespT>(call) {
            @Override
            public void sendHeaders(Metadata responseHeaders) {
                // The access log is written only at close, so the response headers are kept here
                // until then.
                grpcRequestContext.setResponseHeaders(toMap(responseHeaders));
                super.sendHeaders(responseHeaders);
            }

            @Override
            public void close(Status status, Metadata trailers) {
                // The finally block makes sure the real close always reaches the client, even if
                // building or sending the log throws; such failures are reported through
                // LoggerUtil and never fail the RPC.
                try {
                    // Example: if the call started at 1000 ms and closes at 1250 ms, time_taken is
                    // 250.
                    long timeTaken = DateTimeUtil.getCurrentTimeMillis() - startMillis;
                    ZLMap accessLog = buildLog(call, startMillis, timeTaken, status);
                    LogAPI.log("grpcaccess", accessLog);
                } catch (Exception e) {
                    LoggerUtil.logPerMinute(LOGGER, Level.SEVERE, "Exception while logging gRPC access log", e, method.getFullMethodName());
                } finally {
                    super.close(status, trailers);
                }
            }
        };

        // The handler chain is given loggingCall, not the raw call, so its sendHeaders and close
        // go through the overrides above. Contexts.interceptCall attaches ctx while each listener
        // callback runs, which lets GRPC_REQUEST_CONTEXT.get() find grpcRequestContext.
        final Context ctx = Context.current().withValue(GrpcRequestContextKey.GRPC_REQUEST_CONTEXT, grpcRequestContext);
        ServerCall.Listener<ReqT> delegate = Contexts.interceptCall(ctx, loggingCall, headers, next);

        // Every callback is passed to delegate unchanged, so each one still runs with ctx
        // attached.
        return new ServerCall.Listener<ReqT>() {
            @Override
            public void onMessage(ReqT message) {
                delegate.onMessage(message);
            }

            @Override
            public void onHalfClose() {
                delegate.onHalfClose();
            }

            @Override
            public void onCancel() {
                delegate.onCancel();
            }

            @Override
            public void onComplete() {
                delegate.onComplete();
            }

            @Override
            public void onReady() {
                delegate.onReady();
            }
        };
    }

    /**
     * The method, service and call type come from the method descriptor, and the status is stored
     * by its code name, for example "NOT_FOUND". The description is added only when the status has
     * one.
     */
    private static <ReqT, RespT> ZLMap buildLog(ServerCall<ReqT, RespT> call, long startMillis, long timeTaken, Status status) {
        ZLMap log = new ZLMap();
        log.put(GRPC_METHOD, call.getMethodDescriptor().getBareMethodName());
        log.put(GRPC_SERVICE, call.getMethodDescriptor().getServiceName());
        log.put(CALL_TYPE, call.getMethodDescriptor().getType().name());
        log.put(AUTHORITY, call.getAuthority());

        log.put("_zl_timestamp", startMillis);
        log.put("_zl_received_time", startMillis);
        log.put("time_taken", timeTaken);

        if (status != null) {
            log.put("status", status.getCode().name());
            String description = status.getDescription();
            if (description != null) {
                log.put(STATUS_DESCRIPTION, description);
            }
        }

        SocketAddress remoteAddr = call.getAttributes().get(Grpc.TRANSPORT_ATTR_REMOTE_ADDR);
        // Only InetSocketAddress peers produce remote_ip and remote_port; other address types add
        // neither field.
        if (remoteAddr != null && remoteAddr instanceof InetSocketAddress) {
            InetSocketAddress inetSocketAddress = (InetSocketAddress) remoteAddr;
            log.put("remote_ip", inetSocketAddress.getAddress().getHostAddress());
            log.put("remote_port", inetSocketAddress.getPort());
        }

        // This is read from the Context current when close runs; if grpcRequestContext is not
        // attached then, the headers and req_id are left out of the entry.
        GrpcRequestContext grpcRequestContext = GrpcRequestContextKey.GRPC_REQUEST_CONTEXT.get();
        if (grpcRequestContext != null) {
            ZLList responseHeaders = getHeaders(grpcRequestContext.getResponseHeaders());
            if (responseHeaders != null && responseHeaders.size() > 0) {
                log.put("response_headers", responseHeaders);
            }
            ZLList requestHeaders = getHeaders(grpcRequestContext.getRequestHeaders());
            if (requestHeaders != null && requestHeaders.size() > 0) {
                log.put("request_headers", requestHeaders);
            }
            log.put("req_id", grpcRequestContext.getReqId());
        }
        LogClientUtil.populateBuildDetails(log);
        return log;
    }

    /**
     * The text headers of the metadata, each with its last value; binary ("-bin") headers are left out.
     */
    private static Map<String, String> toMap(Metadata metadata) {
        Map<String, String> map = new LinkedHashMap<>();
        for (String key : metadata.keys()) {
            if (!key.endsWith(Metadata.BINARY_HEADER_SUFFIX)) {
                map.put(key, metadata.get(Metadata.Key.of(key, Metadata.ASCII_STRING_MARSHALLER)));
            }
        }
        return map;
    }

    /**
     * Returns null for null or empty input, but an empty list when every key is sensitive, which
     * is why callers also check size. Keys are lowercased before the sensitive-key check; for
     * example, {"content-type":"application/grpc","Authorization":"x"} gives only
     * [{name:"content-type",value:"application/grpc"}].
     */
    private static ZLList<ZLMap> getHeaders(Map<String, String> headers) {
        if (headers == null || headers.isEmpty()) {
            return null;
        }

        ZLList<ZLMap> headerArray = new ZLList<>(ZLMap.class);
        for (Map.Entry<String, String> entry : headers.entrySet()) {
            String key = entry.getKey();
            if (SENSITIVE_METADATA_KEYS.contains(key.toLowerCase())) {
                continue;
            }
            ZLMap headerPair = new ZLMap();
            headerPair.put("name", key);
            headerPair.put("value", entry.getValue());
            headerArray.add(headerPair);
        }
        return headerArray;
    }
}
