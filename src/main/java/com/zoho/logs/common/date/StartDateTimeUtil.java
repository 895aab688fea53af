package com.zoho.logs.common.date;

/**
 * The name under which the client metrics and the log writers call {@link StartEndTime}.
 */
public class StartDateTimeUtil extends StartEndTime
{
}
