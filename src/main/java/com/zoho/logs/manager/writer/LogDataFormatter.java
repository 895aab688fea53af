package com.zoho.logs.manager.writer;

/**
 * Turns records into the form a writer sends; built by LogManager from the writer's "formatter"
 * class name, with the writer as the constructor's argument.
 */
public interface LogDataFormatter {

	byte[] formatHeader(byte[] logData) throws Exception;

	byte[] formatData(byte[] logData) throws Exception;
}
