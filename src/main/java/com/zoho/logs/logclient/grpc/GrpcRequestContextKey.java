package com.zoho.logs.logclient.grpc;

import io.grpc.Context;

/**
 * Type-safe context key for gRPC calls.
 */
public final class GrpcRequestContextKey {

    private GrpcRequestContextKey() {
        // no instances
    }

    /**
     * Holds the per-call GrpcRequestContext. get() returns null outside an intercepted call.
     */
    public static final Context.Key<GrpcRequestContext> GRPC_REQUEST_CONTEXT = Context.key("grpc_request_context");

}
