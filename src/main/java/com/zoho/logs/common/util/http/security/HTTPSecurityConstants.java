package com.zoho.logs.common.util.http.security;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Constants for HTTP security validation.
 * Centralizes all security-related constant values used across the HTTP security layer.
 *
 * <p>This class provides:
 * <ul>
 *   <li>Allowed URL schemes (http/https)</li>
 *   <li>Blocked ports (dangerous service ports)</li>
 *   <li>Allowed HTTP methods</li>
 *   <li>Default size limits for headers and requests</li>
 * </ul>
 *
 * <p>These constants are used by {@link RequestValidator} and related components
 * to enforce security boundaries in HTTP operations.
 *
 * @see RequestValidator
 */
public final class HTTPSecurityConstants {

    private HTTPSecurityConstants() {
        // Prevent instantiation
    }

    /** Allowed URL schemes for HTTP connector */
    public static final Set<String> ALLOWED_SCHEMES = Collections.unmodifiableSet(
        new HashSet<>(Arrays.asList("http", "https")));

    /** Dangerous ports that should be blocked to prevent SSRF attacks */
    public static final Set<Integer> BLOCKED_PORTS = Collections.unmodifiableSet(
        new HashSet<>(Arrays.asList(
            // Well-known system ports (0-1023)
            0, 1, 7, 9, 11, 13, 15, 17, 19,       // Legacy/echo/discard
            20, 21, 22, 23, 25,                    // FTP/SSH/Telnet/SMTP
            53, 69,                                 // DNS/TFTP
            79, 109, 110, 111, 123,                 // Finger/POP2/POP3/RPC/NTP
            135, 137, 138, 139, 143,                // Windows RPC/NetBIOS/IMAP
            161,                                    // SNMP
            389, 445,                               // LDAP/SMB
            512, 513, 514,                          // rexec/rlogin/rsh

            873,                                    // rsync

            // Known service APIs and databases
            1433, 1521, 2049, 2375, 2376,          // MSSQL/Oracle/NFS/Docker API
            3306, 3389, 5432, 6379, 7001,          // MySQL/RDP/PostgreSQL/Redis/WebLogic
            8086,  // InfluxDB
            9000, 11211, 27017                      // PHP-FPM/Memcached/MongoDB
        )));

    /** HTTP methods allowed for requests */
    public static final Set<String> ALLOWED_METHODS = Collections.unmodifiableSet(
        new HashSet<>(Arrays.asList("GET", "POST", "PUT", "PATCH", "DELETE", "HEAD", "OPTIONS")));

    /** Default maximum URL length in characters */
    public static final int DEFAULT_MAX_URL_LENGTH = 8192;

    /** Default maximum request body size in bytes (20 MB) */
    public static final long DEFAULT_MAX_REQUEST_BODY_SIZE = 20 * 1024 * 1024L;

    /** Default maximum individual header size in bytes */
    public static final int DEFAULT_MAX_HEADER_SIZE = 8192;

    /** Default maximum number of headers allowed per request */
    public static final int DEFAULT_MAX_HEADERS_COUNT = 100;

    /** Default maximum number of redirects to follow */
    public static final int DEFAULT_MAX_REDIRECTS = 5;

    /** Headers that should not be user-controlled (security-sensitive) */
    public static final Set<String> RESTRICTED_HEADERS = Collections.unmodifiableSet(
        new HashSet<>(Arrays.asList(
            "Host",
            "Content-Length",
            "Transfer-Encoding",
            "Connection",
            "Upgrade",
            "Proxy-Authorization",
            "Proxy-Connection"
        )));

    /** Header used to skip validation steps */
    public static final String SKIP_VALIDATION_HEADER = "X-Skip-Validation";

    /**
     * Flags that can be used with X-Skip-Validation header.
     * Multiple flags can be separated by pipe: "SCHEME|PORT|HEADERS"
     * Use "ALL" to skip all validations.
     */
    public static final class ValidationSkipFlags {
        /** Skip URL scheme validation (allow non-HTTP(S) schemes) */
        public static final String SKIP_SCHEME = "SCHEME";

        /** Skip port blocking (allow dangerous ports) */
        public static final String SKIP_PORT = "PORT";

        /** Skip header validation (allow restricted headers, CRLF, null bytes) */
        public static final String SKIP_HEADERS = "HEADERS";

        /** Skip HTTP method validation (allow any method) */
        public static final String SKIP_METHOD = "METHOD";

        /** Skip body size validation (allow oversized bodies) */
        public static final String SKIP_BODY = "BODY";

        /** Skip URI validation (allow any URI) */
        public static final String SKIP_URI = "URI";

        /** Skip all validations (use with caution) */
        public static final String SKIP_ALL = "ALL";
    }
}
