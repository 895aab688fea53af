/*
 * Local file handler for the agent's own application logs, with a fixed eight-field header, the
 * name "zlogsagent" for its config keys and file name, and extra fields always written.
 */
package com.zoho.logs.logclient.v2.local;

import com.zoho.logs.logclient.v2.key.ProjectServiceLogTypeNames;

import java.io.IOException;

public class LogServerLocalFileHandler extends LocalFileHandler {

	private static final String HEADER = "_zl_timestamp req_id thread_id class_name method level message throwable\n";
	private static final String HANDLER_NAME = "zlogsagent";

	public LogServerLocalFileHandler() throws IOException, SecurityException {
		super(new ProjectServiceLogTypeNames(null, null, "application"), HANDLER_NAME, LocalLoggingManager.getFileName(HANDLER_NAME), new LogToCSVTransformer(HEADER, true));
	}

	@Override
	protected String getHeader(ProjectServiceLogTypeNames idKey, String handlerName) {
		return HEADER;
	}
}
