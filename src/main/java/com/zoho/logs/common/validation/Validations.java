/*
 * Checks that the Security and Accounts libraries on the classpath meet minimum milestone
 * versions, and throws a LogException otherwise. Each milestone string comes from
 * CommonUtil.getMilestoneVersion. getMilestoneVersionNumber squeezes it into a float, where -1
 * means no milestone was found and the check is skipped. The Security check compares segment by
 * segment through isOlderThan, while the Accounts check compares the float directly.
 */
package com.zoho.logs.common.validation;

import com.zoho.logs.common.exception.LogException;
import com.zoho.logs.common.util.CommonUtil;
import com.zoho.logs.common.util.StringUtil;
import com.zoho.logs.logclient.v2.error.LogAgentErrorCodes;
import com.zoho.logs.shaded.com.google.common.base.CharMatcher;

/**
 *
 * {@link Validations} - Contains common validations for Logs
 */
public class Validations {
	
    // For security
	private static final String SECURITY_CLASS = "com.adventnet.iam.security.SecurityUtil";
	private static final Float SECURITY_MIN_VERSION = 2.24F;
	// For Accounts or IAM
	private static final String ACCOUNTS_CLASS = "com.adventnet.iam.IAMUtil";
	private static final Float ACCOUNTS_MIN_VERSION = 0.0F;
	
	private static final CharMatcher DOT = CharMatcher.is('.');       
	private static final CharMatcher UNDERSCORE = CharMatcher.is('_');
	/**
	 * Keeps only digits, underscores and dots, so letters in a milestone are dropped before
	 * parsing.
	 */
	private static final CharMatcher NUMBERS_UNDERSCORE_DOT = CharMatcher.inRange('0', '9').or(UNDERSCORE.or(DOT));
	
	/**
     * Validation the dependencies for the agent
     * 
     * @throws Exception - If any validation fails
	 */
	public static void validateDependenciesForAgent() throws Exception {
		validateSecurityMilestoneVersion();
		validateAccountsMilestoneVersion();
	}
	
	 /**
     * Validates the Security milestone version 
     * 
     * @throws Exception If the check fails
	 */
	public static void validateSecurityMilestoneVersion() throws Exception {
        float currentVersion = getCurrentVersion(SECURITY_CLASS);
        if (currentVersion != -1f && isOlderThan(CommonUtil.getMilestoneVersion(SECURITY_CLASS), SECURITY_MIN_VERSION)) {
            throw new LogException(LogAgentErrorCodes.INVALID_DEPENDENCY_MILESTONES, "Minimum compatible milestone version for Security is " + SECURITY_MIN_VERSION + ". But the bundled version is " + currentVersion);
        }
	}
	
	   /**
     * Validates the Accounts milestone version 
     * 
     * @throws Exception If the check fails
     */
	public static void validateAccountsMilestoneVersion() throws Exception {
        float currentVersion = getCurrentVersion(ACCOUNTS_CLASS);
        if (currentVersion != -1f && currentVersion < ACCOUNTS_MIN_VERSION) {
            throw new LogException(LogAgentErrorCodes.INVALID_DEPENDENCY_MILESTONES, "Minimum compatible milestone version for Accounts is " + SECURITY_MIN_VERSION + ". But the bundled version is " + currentVersion);
        }
	}
	
	public static Float getCurrentVersion(String className) {
	    return getMilestoneVersionNumber(CommonUtil.getMilestoneVersion(className));
	}
	
	private static boolean isOlderThan(String milestone, Float minVersion) {
	    // Compares segment by segment, not as decimals. A milestone such as SECURITY_2_23_0
	    // becomes 2_23_0 and splits into [2,23,0], and the minimum 2.24 splits into [2,24]; 2
	    // equals 2, then 23 < 24, so it is older. Missing milestone segments count as 0, and
	    // segments beyond the minimum's are ignored, so 2_24_5 is not older.
	    String digits = DOT.replaceFrom(NUMBERS_UNDERSCORE_DOT.retainFrom(milestone), "_");
	    String[] parts = UNDERSCORE.trimAndCollapseFrom(digits, '_').split("_");
	    String[] minParts = String.valueOf(minVersion).split("\\.");
	    for (int i = 0; i < minParts.length; i++) {
	        long part = i < parts.length ? Long.parseLong(parts[i]) : 0;
	        long minPart = Long.parseLong(minParts[i]);
	        if (part != minPart) {
	            return part < minPart;
	        }
	    }
	    return false;
	}
	
	
	/**
	 * Returns -1 for an empty milestone. Otherwise the first segment becomes the integer part and
	 * all later segments are concatenated as the fraction: _2_23_0 is trimmed to 2_23_0, then
	 * becomes 2.23_0 and then 2.230, which parses as 2.23. A milestone with no digits leaves an
	 * empty string, which Float.parseFloat rejects with a NumberFormatException.
	 */
	public static Float getMilestoneVersionNumber(String milestone) {
	    if(StringUtil.isEmpty(milestone)) {
	        return -1f;
	    }
	    String milestoneDigits = NUMBERS_UNDERSCORE_DOT.retainFrom(milestone);
	    milestoneDigits = DOT.replaceFrom(milestoneDigits, "_");
	    milestoneDigits = UNDERSCORE.trimLeadingFrom(milestoneDigits);
	    milestoneDigits = milestoneDigits.replaceFirst("_", ".");
        milestoneDigits = UNDERSCORE.removeFrom(milestoneDigits);
	    return Float.parseFloat(milestoneDigits);
	}
}
