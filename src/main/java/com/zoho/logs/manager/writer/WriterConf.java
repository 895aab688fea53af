package com.zoho.logs.manager.writer;

import com.zoho.logs.common.util.NumberUtil;
import com.zoho.logs.common.util.StringUtil;
import com.zoho.logs.manager.LogManager;

import java.util.Map;

/**
 * The settings of one writer entry of logmanager.yaml: "rotation" (day, hour or minute) every
 * "rotate_time" of those units, "flush_interval" in ms, "retry" (reopen the writer after a failure,
 * writing meanwhile to its secondaries) every "retry_interval" ms at most "retry_count" times, and
 * the sizes of its in-memory queues.
 */
public class WriterConf {

	protected Map<String, Object> writerParams;
	protected LogManager logManager;

	public WriterConf(LogManager logManager, Map<String, Object> params) {
		this.logManager = logManager;
		this.writerParams = params;
	}

	private int getInt(String key, int defaultValue) {
		Object value = writerParams.get(key);
		return value == null ? defaultValue : NumberUtil.parseInt(value);
	}

	public long getFlushIntervalInMillis() {
		return getInt("flush_interval", 1000);
	}

	public boolean isDayRotation() {
		return "day".equals(writerParams.get("rotation"));
	}

	public boolean isHourRotation() {
		return "hour".equals(writerParams.get("rotation"));
	}

	public boolean isMinuteRotation() {
		return "minute".equals(writerParams.get("rotation"));
	}

	public int getRotateTime() {
		return getInt("rotate_time", 1);
	}

	public boolean isRetrySupported() {
		return StringUtil.isTrue(writerParams, "retry", false);
	}

	public long getRetryIntervalInMillis() {
		return getInt("retry_interval", 30000);
	}

	public int getRetryCount() {
		return getInt("retry_count", 120);
	}

	public int getQueueSize() {
		return getInt("queue_size", 100000);
	}

	public int getQueueMaxThreshold() {
		return getInt("queue_threshold", getQueueSize());
	}

	public int getFailedLogQueueMaxThreshold() {
		return getInt("failed_queue_threshold", 1000);
	}
}
