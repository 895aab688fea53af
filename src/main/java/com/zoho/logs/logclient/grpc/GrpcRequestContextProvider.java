/*
 * Gives the request ID of the GrpcRequestContext attached to the current gRPC Context, or null
 * when none is attached.
 */
package com.zoho.logs.logclient.grpc;

import com.zoho.logs.logclient.RequestContextProvider;

class GrpcRequestContextProvider implements RequestContextProvider {

    @Override
    public String getRequestID() {
        GrpcRequestContext ctx = GrpcRequestContextKey.GRPC_REQUEST_CONTEXT.get();
        return ctx != null ? ctx.getReqId() : null;
    }

}
