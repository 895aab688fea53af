/*
 * Checks strings, such as an outgoing request's host or full URI, against named regular
 * expressions loaded through SecurityFilterProperties. setRootDirPath must run first, because it
 * sets the shared static directory that getRegexPatternFromSecurityXML passes to
 * SecurityFilterProperties.getInstance. Until then, every lookup throws. validateRegex resolves a
 * pattern by name and throws a LogException unless the whole content matches.
 */
package com.zoho.logs.common.util;

import com.adventnet.iam.security.SecurityFilterProperties;
import com.zoho.logs.common.exception.LogException;
import com.zoho.logs.shaded.org.apache.http.client.methods.HttpRequestBase;

import java.net.URI;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SecurityRegexUtil {

    private static String rootDirPath = null;
    private static final Logger LOGGER = Logger.getLogger(SecurityRegexUtil.class.getName());

    private SecurityRegexUtil() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }

    public static void setRootDirPath(String rootDir){
        rootDirPath = rootDir;
        LOGGER.log(Level.INFO,"Root Directory path {0}",rootDirPath);
    }

    public static void verifyWhiteListedHost(HttpRequestBase request, String whiteListedDomainUrlRegexName) throws LogException {
        URI uri = request.getURI();
        // Only the host is checked, so the scheme, port, path and query of the request URI play no
        // part.
        String host = uri.getHost();
        validateRegex(whiteListedDomainUrlRegexName,host);
    }

    public static void verifyWhiteListedURL(HttpRequestBase request, String whiteListedDomainUrlRegexName) throws LogException {
        URI uri = request.getURI();
        // The full URI string must match, including scheme, path and query, unlike in
        // verifyWhiteListedHost.
        String hostURL = uri.toString(); //No I18N
        validateRegex(whiteListedDomainUrlRegexName,hostURL);
    }

    public static void validateRegex(String regextNameInSecurityXML, String content) throws LogException {
        Pattern pattern = getRegexPatternFromSecurityXML(regextNameInSecurityXML);
        Matcher matcher = pattern.matcher(content);
        // matches() requires the entire content to match, not just a substring. A host pattern for
        // one exact name therefore rejects a subdomain of that name.
        if(matcher.matches()){
            return;
        }
        throw new LogException(LogException.LogErrorCodes.REGEX_NOT_MATCHED,content+" is not matched with "+pattern.pattern());
    }

    public static Pattern getRegexPatternFromSecurityXML(String regexName) throws LogException {
        if(rootDirPath == null) {
            throw new LogException(LogException.LogErrorCodes.INVALID_FIELD_VALUE,"Root Directory not initialized");
        }
        SecurityFilterProperties securityfilterproperties = SecurityFilterProperties.getInstance(rootDirPath);
        Pattern regexPattern = securityfilterproperties.getRegexPattern(regexName);
        // A name missing from the loaded security configuration yields DATA_NOT_FOUND instead of
        // returning a null pattern.
        if(regexPattern == null){
            String errorMsg = "Regex Pattern with the name "+regexName+" not found";
            throw new LogException(LogException.LogErrorCodes.DATA_NOT_FOUND,errorMsg);
        }
        return regexPattern;
    }
}
