/*
 * An HTTP client request interceptor that adds an "Authorization: SystemAuth <signature>" header
 * to requests that need signing. A context attribute set to true forces signing; otherwise
 * SecurityFrameworkFactory decides from the request URI and method. Any exception while deciding
 * or signing is rethrown as an IOException, so the request is not sent.
 */
package com.zoho.logs.logclient.http;

import com.zoho.logs.logclient.security.SecurityFrameworkFactory;
import com.zoho.logs.shaded.org.apache.hc.core5.http.EntityDetails;
import com.zoho.logs.shaded.org.apache.hc.core5.http.HttpException;
import com.zoho.logs.shaded.org.apache.hc.core5.http.HttpRequest;
import com.zoho.logs.shaded.org.apache.hc.core5.http.HttpRequestInterceptor;
import com.zoho.logs.shaded.org.apache.hc.core5.http.protocol.HttpContext;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ISCSignatureRequestInterceptorV2 implements HttpRequestInterceptor {

    private static final Logger LOGGER = Logger.getLogger(ISCSignatureRequestInterceptorV2.class.getName());

    @Override
    public void process(HttpRequest request, EntityDetails entity, HttpContext context) throws HttpException, IOException {
        try {
            if (needISCSignature(request, context)) {
                String signature = SecurityFrameworkFactory.sign();
                request.addHeader("Authorization", "SystemAuth" + " " + signature);
                LOGGER.log(Level.FINE, "Adding ISC sign for {0}-{1}.", new Object[]{request.getUri(), request.getMethod()});
            }
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    private static boolean needISCSignature(HttpRequest request, HttpContext context) throws URISyntaxException {
        // The context flag is checked first, so a forced request is signed without consulting its
        // URI.
        boolean needISCSignature = getBoolean(context.getAttribute("com.zoho.logs.need.isc.signature"));
        if (needISCSignature) {
            return true;
        }
        HttpRequest httpRequest = request;
        return SecurityFrameworkFactory.needISCSignature(httpRequest.getUri(), request.getMethod());
    }

    /**
     * A missing attribute means false. A value that is not a Boolean throws ClassCastException,
     * which process wraps in an IOException.
     */
    private static boolean getBoolean(Object obj) {
        if (obj == null) {
            return false;
        }
        return (Boolean) obj;
    }

}
