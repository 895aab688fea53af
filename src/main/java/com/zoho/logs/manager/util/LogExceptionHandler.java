package com.zoho.logs.manager.util;

import com.zoho.logs.common.thread.LogsUncaughtExceptionHandler;

/**
 * Logs what a thread of the server did not catch: the name the server's main uses for
 * LogsUncaughtExceptionHandler.
 */
public class LogExceptionHandler extends LogsUncaughtExceptionHandler {
}
