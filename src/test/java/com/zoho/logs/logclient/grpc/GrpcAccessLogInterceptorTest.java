/*
 * Builds a unary echo method by hand with a UTF-8 string marshaller and serves it in process
 * behind two interceptors. It calls the method once from a channel that attaches an x-marker
 * header and an authorization header. The host JVM waits for the marker to reach the log service.
 * The test then checks the method, service, call type, status, request and response headers, and
 * that the authorization value is absent from the record.
 */
package com.zoho.logs.logclient.grpc;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zoho.logs.logclient.HostAgent;

import io.grpc.CallOptions;
import io.grpc.ForwardingServerCall;
import io.grpc.ManagedChannel;
import io.grpc.Metadata;
import io.grpc.MethodDescriptor;
import io.grpc.Server;
import io.grpc.ServerCall;
import io.grpc.ServerCallHandler;
import io.grpc.ServerInterceptor;
import io.grpc.ServerInterceptors;
import io.grpc.ServerServiceDefinition;
import io.grpc.inprocess.InProcessChannelBuilder;
import io.grpc.inprocess.InProcessServerBuilder;
import io.grpc.stub.ClientCalls;
import io.grpc.stub.MetadataUtils;
import io.grpc.stub.ServerCalls;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * An in-process gRPC server whose service is intercepted by GrpcAccessLogInterceptor.
 */
class GrpcAccessLogInterceptorTest {

	@TempDir
	Path dir;

	/**
	 * Marshals strings as raw UTF-8 bytes, so the call needs no generated message classes.
	 */
	static final MethodDescriptor.Marshaller<String> TEXT = new MethodDescriptor.Marshaller<>() {
		@Override
		public InputStream stream(String value) {
			return new ByteArrayInputStream(value.getBytes(StandardCharsets.UTF_8));
		}

		@Override
		public String parse(InputStream stream) {
			try {
				return new String(stream.readAllBytes(), StandardCharsets.UTF_8);
			} catch (IOException e) {
				// parse cannot throw checked exceptions, so a read failure is rethrown unchecked.
				throw new UncheckedIOException(e);
			}
		}
	};
	/**
	 * The full name shop.Echo/Say splits into service shop.Echo and method Say, the two values
	 * checked in the record.
	 */
	static final MethodDescriptor<String, String> ECHO = MethodDescriptor.<String, String>newBuilder().setType(MethodDescriptor.MethodType.UNARY)
			.setFullMethodName("shop.Echo/Say").setRequestMarshaller(TEXT).setResponseMarshaller(TEXT).build();

	/** Adds a response header, as a service would. */
	static final ServerInterceptor RESPONSE_HEADER = new ServerInterceptor() {
		@Override
		public <ReqT, RespT> ServerCall.Listener<ReqT> interceptCall(ServerCall<ReqT, RespT> call, Metadata headers, ServerCallHandler<ReqT, RespT> next) {
			return next.startCall(new ForwardingServerCall.SimpleForwardingServerCall<>(call) {
				@Override
				public void sendHeaders(Metadata responseHeaders) {
					// The header is added before delegating, so it is part of the metadata that
					// outer layers and the transport see.
					responseHeaders.put(Metadata.Key.of("x-served-by", Metadata.ASCII_STRING_MARSHALLER), "node-1");
					super.sendHeaders(responseHeaders);
				}
			}, headers);
		}
	};

	public static class GrpcApp {
		public static void main(String[] args) throws Exception {
			ServerServiceDefinition echo = ServerServiceDefinition.builder("shop.Echo")
					.addMethod(ECHO, ServerCalls.asyncUnaryCall((request, response) -> {
						response.onNext("hello " + request);
						response.onCompleted();
					})).build();
			// ServerInterceptors.intercept runs the last interceptor first.
			// GrpcAccessLogInterceptor therefore wraps the call outside RESPONSE_HEADER and sees
			// the response headers after x-served-by has been added.
			Server server = InProcessServerBuilder.forName("shop").addService(ServerInterceptors.intercept(echo, RESPONSE_HEADER, new GrpcAccessLogInterceptor())).build().start();
			Metadata headers = new Metadata();
			// x-marker is the text the host waits for and the test uses to find the record.
			headers.put(Metadata.Key.of("x-marker", Metadata.ASCII_STRING_MARSHALLER), "grpc-1");
			// A credential header sent with the request; the test requires its value to be missing
			// from the logged record.
			headers.put(Metadata.Key.of("authorization", Metadata.ASCII_STRING_MARSHALLER), "secret-token");
			// The attach-headers interceptor adds these metadata to every call made on the
			// channel.
			ManagedChannel channel = InProcessChannelBuilder.forName("shop").intercept(MetadataUtils.newAttachHeadersInterceptor(headers)).build();
			// Blocks until the reply arrives, so the call has completed before the host starts
			// waiting for its record.
			ClientCalls.blockingUnaryCall(channel, ECHO, CallOptions.DEFAULT, "bob");
			HostAgent.awaitReceived("grpc-1");
			channel.shutdownNow();
			server.shutdownNow();
		}
	}

	@Test
	void callIsLoggedWithItsRequestAndResponseHeaders() throws Exception {
		try (HostAgent host = new HostAgent(dir, "grpcaccess")) {
			host.loggingProperties();
			host.run(GrpcApp.class);
			String record = host.record("grpc-1");
			// response_headers must hold exactly the one header the service added, and request
			// headers appear as name/value objects.
			for (String field : new String[] { "\"logtype\":\"grpcaccess\"", "\"grpc_method\":\"Say\"", "\"grpc_service\":\"shop.Echo\"",
					"\"call_type\":\"UNARY\"", "\"status\":\"OK\"", "\"time_taken\":", "\"req_id\":\"0",
					"{\"name\":\"x-marker\",\"value\":\"grpc-1\"}", "\"response_headers\":[{\"name\":\"x-served-by\",\"value\":\"node-1\"}]" }) {
				assertTrue(record.contains(field), field + " missing in " + record);
			}
			assertFalse(record.contains("secret-token"), record);
		}
	}
}
