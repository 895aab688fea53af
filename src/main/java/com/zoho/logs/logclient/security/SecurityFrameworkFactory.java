/*
 * Chooses one security provider at class load and routes every static call to it. If the security
 * library's `SecurityUtil` class loads, a `SecurityFrameworkProvider` is built. When its service
 * name matches one of the three constants, the name is passed into an
 * `FWSecurityFrameworkProvider` instead. If the library is absent, a no-op provider is used.
 * `INSTANCE` never changes afterwards.
 */
package com.zoho.logs.logclient.security;

import java.net.URI;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SecurityFrameworkFactory {
    private static final Logger LOGGER = Logger.getLogger(SecurityFrameworkFactory.class.getName());
    private static final String SECURITY_FRAMEWORK_DETECTION_CLASS = "com.adventnet.iam.security.SecurityUtil";
    public static final String ZOHOLOGS_SECURITY_SERVICE_NAME = "ZohoLogs";
    public static final String ZOHOQUEUE_SECURITY_SERVICE_NAME = "ZohoQueue";
    public static final String ZOHOASSETS_SECURITY_SERVICE_NAME = "ZohoAssets";
    public static final AbstractSecurityFrameworkProvider INSTANCE;

    static {
        AbstractSecurityFrameworkProvider provider;
        try {
            // Throws `ClassNotFoundException`, a `ReflectiveOperationException`, when the security
            // library is not on the classpath.
            Class.forName(SECURITY_FRAMEWORK_DETECTION_CLASS);
            SecurityFrameworkProvider serviceNameProvider = new SecurityFrameworkProvider();
            // A name outside the three constants keeps the base provider, whose inherited
            // `needISCSignature` always returns false. A listed name gets the rule-checking
            // provider.
            provider = !ZOHOLOGS_SECURITY_SERVICE_NAME.equals(serviceNameProvider.getServiceName())
		            && !ZOHOQUEUE_SECURITY_SERVICE_NAME.equals(serviceNameProvider.getServiceName())
		            && !ZOHOASSETS_SECURITY_SERVICE_NAME.equals(serviceNameProvider.getServiceName())
                ? serviceNameProvider
                : new FWSecurityFrameworkProvider(serviceNameProvider.getServiceName());
        } catch (ReflectiveOperationException | IllegalArgumentException e) {
            // Also reached on `IllegalArgumentException`. Here `needISCSignature` returns false
            // and `sign` throws.
            provider = new NoOpSecurityFrameworkProvider();
        }
        INSTANCE = provider;
        LOGGER.log(Level.INFO, "Security framework provider loaded is {0}.", INSTANCE.getClass());
    }

    public static boolean needISCSignature(URI uri, String method) {
        return INSTANCE.needISCSignature(uri, method);
    }

    /**
     * Propagates the provider's exception; with the no-op provider this is always
     * `UnsupportedOperationException`.
     */
    public static String sign() throws Exception {
        return INSTANCE.sign();
    }

    abstract static class AbstractSecurityFrameworkProvider {

        /**
         *
         * always returns {@code false}.
         */
        public boolean needISCSignature(URI uri, String method) {
            return false;
        }

        /**
         *
         * @return signature
         * @throws Exception if signing fails
         */
        public abstract String sign() throws Exception;
    }

    static class NoOpSecurityFrameworkProvider extends AbstractSecurityFrameworkProvider {

        /**
         *
         * @throws UnsupportedOperationException always, as no security framework is available
         */
        @Override
        public String sign() {
            throw new UnsupportedOperationException("Security framework not available!");
        }
    }
}
