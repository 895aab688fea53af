package com.zoho.logs.logclient;

/**
 * The default log record manipulator class, created by name through
 * LogClientUtil.getLogRecordManipulator; it changes nothing.
 */
public class DefaultCustomLogManipulator {
}
