package com.zoho.logs.manager;

/**
 * A response the log server sent back on a writer's connection (see LogManagerUtil.getResponseData).
 */
public class LogManagerResponse {

	private final int status;
	private final String message;

	public LogManagerResponse(int status, String message) {
		this.status = status;
		this.message = message;
	}

	public int getStatus() {
		return status;
	}

	public String getMessage() {
		return message;
	}

	@Override
	public String toString() {
		return "LogManagerResponse [status=" + status + ", message=" + message + "]";
	}
}
