package com.zoho.logs.common.util.http.security;

import com.zoho.logs.common.util.http.security.HTTPSecurityConstants.ValidationSkipFlags;
import com.zoho.logs.shaded.org.apache.hc.client5.http.classic.methods.HttpUriRequestBase;
import com.zoho.logs.shaded.org.apache.hc.core5.http.Header;
import com.zoho.logs.shaded.org.apache.hc.core5.http.HttpEntity;

import java.net.URI;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Pre-flight validation for outgoing HTTP requests.
 * Validates URLs, methods, headers, and body sizes before sending.
 *
 * <p>This class performs security validation including:
 * <ul>
 *   <li><b>URL Scheme validation</b> - Only HTTP/HTTPS allowed</li>
 *   <li><b>Port blocking</b> - Prevents connections to sensitive service ports</li>
 *   <li><b>Method validation</b> - Validates HTTP methods against allowed list</li>
 *   <li><b>Header injection prevention</b> - Detects CRLF injection attacks</li>
 *   <li><b>Size limits</b> - Enforces URL, body, and header size constraints</li>
 * </ul>
 *
 * <h3>Usage Example:</h3>
 * <pre>
 * RequestValidator validator = RequestValidator.getInstance();
 *
 * ValidationResult result = validator.validate(request);
 * if (result.isInvalid()) {
 *     String error = result.getErrorMessage();
 * }
 * </pre>
 *
 * @see HTTPSecurityConstants
 */
public class RequestValidator {

    private static final Logger LOGGER = Logger.getLogger(RequestValidator.class.getName());
    private static final String NULL_BYTE = "\u0000";
    private static final String DELIMITER = "|";

    // Validation limits
    private final int maxUrlLength;
    private final long maxRequestBodySize;
    private final int maxHeaderSize;
    private final int maxHeadersCount;
    private final int maxRedirects;

    /**
     * Singleton holder for lazy initialization with the default limits.
     */
    private static class Holder {
        private static final RequestValidator INSTANCE = new RequestValidator();
    }

    /**
     * Private constructor - initializes with the default limits.
     */
    private RequestValidator() {
        this(HTTPSecurityConstants.DEFAULT_MAX_URL_LENGTH,
                HTTPSecurityConstants.DEFAULT_MAX_REQUEST_BODY_SIZE,
                HTTPSecurityConstants.DEFAULT_MAX_HEADER_SIZE,
                HTTPSecurityConstants.DEFAULT_MAX_HEADERS_COUNT,
                HTTPSecurityConstants.DEFAULT_MAX_REDIRECTS);
    }


    /**
     * Creates a validator with custom limits.
     *
     * @param maxUrlLength max URL length in chars
     * @param maxRequestBodySize  max body size in bytes (-1 for unlimited)
     * @param maxHeaderSize      max single header size in bytes
     * @param maxHeadersCount   max number of headers
     * @param maxRedirects      max redirect count
     */
    public RequestValidator(int maxUrlLength, long maxRequestBodySize, int maxHeaderSize, int maxHeadersCount, int maxRedirects) {
        this.maxUrlLength = maxUrlLength;
        this.maxRequestBodySize = maxRequestBodySize;
        this.maxHeaderSize = maxHeaderSize;
        this.maxHeadersCount = maxHeadersCount;
        this.maxRedirects = maxRedirects;
        LOGGER.log(Level.INFO, "RequestValidator initialized: maxUrlLength={0}, maxBodySize={1}",
                new Object[]{maxUrlLength, maxRequestBodySize});
    }

    /**
     * Returns the singleton validator instance.
     *
     * @return default RequestValidator
     */
    public static RequestValidator getInstance() {
        return Holder.INSTANCE;
    }

    /**
     * Validates an HTTP request against security rules.
     *
     * @param request HTTP request to validate
     * @return ValidationResult with status and error message
     */
    public ValidationResult validate(HttpUriRequestBase request) {
        if (request == null) {
            return ValidationResult.invalid("Request is null");
        }

        try {
            URI uri = request.getUri();

            // Check for skip flags
            Set<String> skipFlags = extractSkipValidationFlags(request.getHeaders());

            // If ALL is specified, skip all validations
            if (skipFlags.contains(ValidationSkipFlags.SKIP_ALL)) {
                return ValidationResult.valid();
            }

            // URL scheme validation
            if (!skipFlags.contains(ValidationSkipFlags.SKIP_SCHEME)) {
                ValidationResult result = validateScheme(uri.getScheme());
                if (!result.isValid()) {
                    return result;
                }
            }

            // Port validation
            if (!skipFlags.contains(ValidationSkipFlags.SKIP_PORT)) {
                ValidationResult result = validatePort(uri);
                if (!result.isValid()) {
                    return result;
                }
            }

            // URI validation
            if (!skipFlags.contains(ValidationSkipFlags.SKIP_URI)) {
                ValidationResult result = validateUri(uri);
                if (!result.isValid()) {
                    return result;
                }
            }

            // Method validation
            if (!skipFlags.contains(ValidationSkipFlags.SKIP_METHOD)) {
                String method = request.getMethod();
                if (method == null || !HTTPSecurityConstants.ALLOWED_METHODS.contains(method.toUpperCase())) {
                    LOGGER.log(Level.WARNING, "Invalid HTTP method: {0}", method);
                    return ValidationResult.invalid("Invalid HTTP method: " + method);
                }
            }

            // Header validation
            if (!skipFlags.contains(ValidationSkipFlags.SKIP_HEADERS)) {
                ValidationResult result = validateHeaders(request.getHeaders());
                if (!result.isValid()) {
                    return result;
                }
            }

            // Request body validation - check Content-Length
            if (!skipFlags.contains(ValidationSkipFlags.SKIP_BODY)) {
                HttpEntity entity = request.getEntity();
                if (entity != null) {
                    ValidationResult result = validateRequestBody(entity);
                    if (!result.isValid()) {
                        return result;
                    }
                }
            }

            return ValidationResult.valid();

        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Request validation error: {0}", e.getMessage());
            return ValidationResult.invalid("Validation error: " + e.getMessage());
        }
    }

    /**
     * Validates the URL scheme (http/https).
     *
     * @param scheme URL scheme
     * @return ValidationResult
     */
    public ValidationResult validateScheme(String scheme) {
        if (scheme == null || !HTTPSecurityConstants.ALLOWED_SCHEMES.contains(scheme.toLowerCase())) {
            LOGGER.log(Level.WARNING, "Invalid URL scheme: {0}", scheme);
            return ValidationResult.invalid("Invalid URL scheme: " + scheme + ". Only http/https allowed.");
        }
        return ValidationResult.valid();
    }

    /**
     * Validates that the port is not in the blocked list.
     *
     * @param uri target URI
     * @return ValidationResult
     */
    public ValidationResult validatePort(URI uri) {
        int port = uri.getPort();

        // Default ports are always allowed
        if (port == -1) {
            return ValidationResult.valid();
        }

        if (HTTPSecurityConstants.BLOCKED_PORTS.contains(port)) {
            LOGGER.log(Level.WARNING, "Blocked port: {0}", port);
            return ValidationResult.invalid("Blocked port: " + port);
        }

        return ValidationResult.valid();
    }

    /**
     * Validates the URL for length and dangerous characters.
     *
     * @param uri target URI
     * @return ValidationResult
     */
    public ValidationResult validateUri(URI uri) {
        if (uri == null) {
            return ValidationResult.invalid("URI is null");
        }

        String uriString = uri.toString();
        // Lower-cased copy for case-insensitive checks of encoded characters (%0D, %0A)
        String uriStringLower = uriString.toLowerCase();

        if (uriString.length() > maxUrlLength) {
            LOGGER.log(Level.WARNING, "URL exceeds max length: {0} > {1}",
                new Object[]{uriString.length(), maxUrlLength});
            return ValidationResult.invalid("URL exceeds maximum length of " + maxUrlLength);
        }

        // Check for null bytes in URL (both actual and URL-encoded)
        if (uriStringLower.contains("%00") || uriString.contains(NULL_BYTE)) {
            return ValidationResult.invalid("URL contains null bytes");
        }

        // Check for CRLF injection
        if (uriStringLower.contains("%0d") || uriStringLower.contains("%0a") ||
            uriString.contains("\r") || uriString.contains("\n")) {
            return ValidationResult.invalid("URL contains CRLF characters");
        }

        return ValidationResult.valid();
    }

    /**
     * Validates all headers for size and dangerous content.
     *
     * @param headers array of headers
     * @return ValidationResult
     */
    public ValidationResult validateHeaders(Header[] headers) {
        if (headers == null) {
            return ValidationResult.valid();
        }

        if (headers.length > maxHeadersCount) {
            LOGGER.log(Level.WARNING, "Too many headers: {0} > {1}",
                new Object[]{headers.length, maxHeadersCount});
            return ValidationResult.invalid("Exceeds maximum header count: " + maxHeadersCount);
        }

        for (Header header : headers) {
            ValidationResult result = validateSingleHeader(header);
            if (!result.isValid()) {
                return result;
            }
        }

        return ValidationResult.valid();
    }

    /**
     * Validates a single header for size, restricted names, and injection.
     *
     * @param header header to validate
     * @return ValidationResult
     */
    private ValidationResult validateSingleHeader(Header header) {
        String name = header.getName();
        String value = header.getValue();

        int headerSize = name.length() + (value != null ? value.length() : 0);
        if (headerSize > maxHeaderSize) {
            LOGGER.log(Level.WARNING, "Header too large: {0}", name);
            return ValidationResult.invalid("Header '" + name + "' exceeds maximum size");
        }

        // Check for restricted headers
        if (isRestrictedHeader(name)) {
            LOGGER.log(Level.WARNING, "Restricted header blocked: {0}", name);
            return ValidationResult.invalid("Restricted header not allowed: " + name);
        }

        // Check for CRLF injection in value
        if (value != null && (value.contains("\r") || value.contains("\n"))) {
            return ValidationResult.invalid("Header value contains CRLF: " + name);
        }

        // Check for null bytes
        if (name.contains(NULL_BYTE) || (value != null && value.contains(NULL_BYTE))) {
            return ValidationResult.invalid("Header contains null bytes: " + name);
        }

        return ValidationResult.valid();
    }

    /**
     * Checks if a header name is restricted (security-sensitive).
     *
     * @param headerName header name
     * @return true if restricted
     */
    private boolean isRestrictedHeader(String headerName) {
        if (headerName == null) return false;

        for (String restricted : HTTPSecurityConstants.RESTRICTED_HEADERS) {
            if (restricted.equalsIgnoreCase(headerName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Validates the request body size.
     *
     * @param entity HTTP entity to validate
     * @return ValidationResult
     */
    public ValidationResult validateRequestBody(HttpEntity entity) {
        if (entity == null) {
            return ValidationResult.valid();
        }

        long contentLength = entity.getContentLength();

        if (maxRequestBodySize != -1 && contentLength > maxRequestBodySize) {
            LOGGER.log(Level.WARNING, "Request body too large: {0} > {1}",
                new Object[]{contentLength, maxRequestBodySize});
            return ValidationResult.invalid(
                "Request body exceeds maximum size: " + maxRequestBodySize + " bytes");
        }

        if (contentLength == -1) {
            LOGGER.log(Level.FINE, "Request body size unknown (streaming/chunked)");
        }

        return ValidationResult.valid();
    }

    /**
     * Returns the max redirect count.
     *
     * @return max redirects
     */
    public int getMaxRedirects() {
        return maxRedirects;
    }

    /**
     * Returns the max request body size.
     *
     * @return max body size in bytes
     */
    public long getMaxRequestBodySize() {
        return maxRequestBodySize;
    }

    /**
     * Extracts skip validation flags from X-Skip-Validation header.
     * Multiple flags can be separated by pipe: "SCHEME|PORT|HEADERS"
     *
     * @param headers request headers
     * @return set of skip flags (uppercase), empty if header not present
     */
    private Set<String> extractSkipValidationFlags(Header[] headers) {
        Set<String> flags = new java.util.HashSet<>();

        if (headers == null) {
            return flags;
        }

        for (Header header : headers) {
            if (HTTPSecurityConstants.SKIP_VALIDATION_HEADER.equalsIgnoreCase(header.getName())) {
                String value = header.getValue();
                if (value != null && !value.trim().isEmpty()) {
                    // Split by "|" and add each flag (uppercase)
                    for (String flag : value.split("\\|")) {
                        flags.add(flag.trim().toUpperCase());
                    }
                }
                break; // Only process first occurrence
            }
        }

        return flags;
    }

    /**
     * Contains the result of request validation.
     */
    public static class ValidationResult {
        private final boolean valid;
        private final String errorMessage;

        private ValidationResult(boolean valid, String errorMessage) {
            this.valid = valid;
            this.errorMessage = errorMessage;
        }

        public static ValidationResult valid() {
            return new ValidationResult(true, null);
        }

        public static ValidationResult invalid(String errorMessage) {
            return new ValidationResult(false, errorMessage);
        }

        public boolean isValid() {
            return valid;
        }

        /**
         * Returns true if this result represents an invalid state.
         * This is equivalent to {@code !isValid()}.
         *
         * @return true if the validation failed, false otherwise
         */
        public boolean isInvalid() {
            return !valid;
        }

        public String getErrorMessage() {
            return errorMessage;
        }
    }
}
