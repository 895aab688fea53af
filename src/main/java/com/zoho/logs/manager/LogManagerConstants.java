package com.zoho.logs.manager;

import java.util.regex.Pattern;

/**
 * Patterns the fields of a client's header must match (see LogHeaderConf).
 */
public class LogManagerConstants {

	public static final Pattern SERVICE_NAME_REGEX = Pattern.compile("^([a-zA-Z][a-zA-Z0-9]+)$");

	public static final Pattern ACCOUNT_REGEX = Pattern.compile("^[a-z0-9A-Z\\?-]+$");
}
