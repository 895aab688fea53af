/*
 * Signs outgoing calls through the security library and reports this server's configured service
 * name. The static helpers recover the calling service's name from an incoming request's ISC
 * signature. A volatile flag, true by default, selects between two extraction modes. The
 * system-auth mode reads the signature from two headers and then a parameter. The legacy mode
 * reads a parameter first, then the Authorization header. Both modes return null when no signature
 * is found or when the URL's action rule requires neither ISC nor DC system auth.
 */
package com.zoho.logs.logclient.security;

import com.adventnet.iam.security.ActionRule;
import com.adventnet.iam.security.RequestConstants;
import com.adventnet.iam.security.SecurityFilterProperties;
import com.adventnet.iam.security.SecurityRequestWrapper;
import com.adventnet.iam.security.SecurityUtil;
import com.zoho.logs.common.util.StringUtil;
import com.zoho.logs.shaded.com.google.common.base.Splitter;

import java.util.HashSet;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

public class SecurityFrameworkProvider extends SecurityFrameworkFactory.AbstractSecurityFrameworkProvider {
	public static final String DCMIGRATION_URL_PREFIX = "/dcmigration/";
	/**
	 * Three redirect paths, added once in the static block below; the `HashSet` stays mutable and
	 * is visible to subclasses.
	 */
	protected static final Set<String> DCMIGRATION_REDIRECT_URLS = new HashSet<>();

	static {
		DCMIGRATION_REDIRECT_URLS.add("/customerDCDataMigrationRedirect.zl");
		DCMIGRATION_REDIRECT_URLS.add("/customerDCDataMigrationWithTransformRedirect.zl");
		DCMIGRATION_REDIRECT_URLS.add("/revertDCMigrationRedirect.zl");
	}

	//Binary SystemAuthorizationHeader Check
 	private static volatile boolean systemAuthorizationHeaderEnabled = true;
 	
	/**
	 *
	 * @return signature
	 * @throws Exception if signing fails
	 */
	@Override
	public String sign() throws Exception {
		return SecurityUtil.sign();
	}

	/**
	 *
	 * @return service name obtained from {@link SecurityFilterProperties}
	 */
	public String getServiceName() {
		return SecurityFilterProperties.getServiceName();
	}

   /**
    * Writes the volatile flag, so the next `getServiceFromISCSignature` call on any thread uses
    * the chosen mode.
    */
   public static void setSystemAuthorizationHeaderEnabled(boolean enabled) {
 		systemAuthorizationHeaderEnabled = enabled;
   }
	
	public static String getServiceFromISCSignature(HttpServletRequest request) {
		return systemAuthorizationHeaderEnabled ? getServiceFromSystemAuthISCSignature(request) : getServiceFromLegacyISCSignature(request);
	}
	
	private static String getServiceFromLegacyISCSignature(HttpServletRequest request) {
		String iscSignature = getLegacyISCSignature(request);
		if (iscSignature == null) {
			return null;
		}
		String serviceName = null;
		SecurityRequestWrapper securityRequestWrapper = SecurityRequestWrapper.getInstance(request);
		ActionRule rule = securityRequestWrapper.getURLActionRule();
		// For ISC rules, the library derives the name from the wrapped request rather than from
		// the string read here.
		if (rule.isISCSystemAuthRequired()) {
			serviceName = SecurityUtil.getServiceNameFromISCSignature(securityRequestWrapper);
		} else if (rule.isDCSystemAuthRequired()) {
			// service name is the second dot-separated part of the first '-' separated segment
			String[] parts = Splitter.on('-').split(iscSignature).iterator().next().split("\\.");
			serviceName = parts.length > 1 ? parts[1] : null;
		}
		return serviceName;
	}


	private static String getLegacyISCSignature(HttpServletRequest request) {
		// An empty parameter falls through to the header, just like a missing one.
		String iscSignature = request.getParameter("iscsignature");
		if (StringUtil.isEmptyOrNull(iscSignature)) {
			String authHeader = request.getHeader("Authorization");
			if (authHeader != null && authHeader.startsWith("SystemAuth ")) {
				iscSignature = authHeader.substring("SystemAuth ".length());
			}
		}
		return iscSignature;
	}

	private static String getServiceFromSystemAuthISCSignature(HttpServletRequest request) {
		String iscSignature = getISCSignature(request);
		if (iscSignature == null) {
			return null;
		}
		SecurityRequestWrapper securityRequestWrapper = SecurityRequestWrapper.getInstance(request);
		ActionRule rule = securityRequestWrapper.getURLActionRule();
		// For DC rules, this mode returns this server's own configured service name instead of
		// parsing the signature.
		if (rule.isISCSystemAuthRequired()) {
			return SecurityUtil.getServiceNameFromISCSignature(securityRequestWrapper);
		} else if (rule.isDCSystemAuthRequired()) {
			return SecurityFilterProperties.getServiceName();
		}
		return null;
	}
	
	private static String getISCSignature(HttpServletRequest request) {
		// Lookup order is the system authorization header, then the Authorization header, then the
		// signature parameter; empty values count as missing.
		String iscSignature = getSystemAuthCredential(request, RequestConstants.HEADER_NAME.SYSTEM_AUTHORIZATION.getValue());
		if (StringUtil.isEmptyOrNull(iscSignature)) {
			iscSignature = getSystemAuthCredential(request, RequestConstants.HEADER_NAME.AUTHORIZATION.getValue());
		}
		if (StringUtil.isEmptyOrNull(iscSignature)) {
			iscSignature = request.getParameter(RequestConstants.PARAM_NAME.ISC_SIGNATURE_PARAM_NAME.getValue());
		}
		return StringUtil.isEmptyOrNull(iscSignature) ? null : iscSignature;
	}

	/**
	 * @param request HTTP servlet request
	 * @param headerName name of the header from which the systemauth-scheme-credential must be fetched from
	 * @return systemauth-scheme-credential in the given header
	 */
	private static String getSystemAuthCredential(HttpServletRequest request, String headerName) {
		String headerValue = request.getHeader(headerName);
		// The prefix check is case-sensitive and needs exactly one space. "SystemAuth abc" gives
		// "abc", while "Bearer abc" gives null.
		if (headerValue == null || !headerValue.startsWith("SystemAuth ")) {
			return null;
		}
		return headerValue.substring("SystemAuth ".length());
	}
}
