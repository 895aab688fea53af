package com.zoho.logs.logclient.v2.upload;

import com.zoho.logs.common.date.DateTimeUtil;
import com.zoho.logs.common.util.CommonUtil;
import com.zoho.logs.common.util.StringUtil;
import com.zoho.logs.common.util.http.CustomHttpResponse;
import com.zoho.logs.logclient.containers.IPAddressAndPort;
import com.zoho.logs.logclient.v2.AgentConnectionManager;
import com.zoho.logs.logclient.v2.AgentScheduleManager;
import com.zoho.logs.logclient.v2.Util;
import com.zoho.logs.logclient.v2.config.AgentConfigManager;
import com.zoho.logs.logclient.v2.config.AgentDynamicConfig;
import com.zoho.logs.logclient.v2.config.AgentDynamicConfigManager;
import com.zoho.logs.shaded.org.apache.hc.client5.http.classic.methods.HttpPost;
import com.zoho.logs.shaded.org.apache.hc.client5.http.entity.mime.ContentBody;
import com.zoho.logs.shaded.org.apache.hc.client5.http.entity.mime.FileBody;
import com.zoho.logs.shaded.org.apache.hc.client5.http.entity.mime.MultipartEntityBuilder;
import com.zoho.logs.shaded.org.apache.hc.core5.net.URIBuilder;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Uploads the files the disk targets rotated (and the buffers of the memory targets) to the log
 * server as multipart posts to the FILE_UPLOAD path.
 */
public class FileUploadAPI {
	private static final Logger LOGGER = Logger.getLogger(FileUploadAPI.class.getName());
	public static final String FULL_UPLOAD_DIR = AgentConfigManager.getLogsDir() + "/zlogs/upload/";
	private static final long UPLOAD_INTERVAL_IN_SEC = 30;
	/**
	 * File names are "<project>_<service>_<logtype>_<uuid with underscores>_<n>.<extension>".
	 */
	private static final Pattern FILE_NAME = Pattern.compile("^(.+)_[0-9a-f]{8}_[0-9a-f]{4}_[0-9a-f]{4}_[0-9a-f]{4}_[0-9a-f]{12}_\\d+\\..+$");
	/**
	 * File vs the time it was rotated, -1 while a target still writes into it.
	 */
	private static final Map<File, Long> FILE_VS_ROTATED_TIME = new ConcurrentHashMap<>();
	private static boolean initialized = false;

	/**
	 * Starts the periodic upload; files left in the upload folder by an earlier run count as
	 * rotated when they were last modified.
	 */
	public static synchronized void init() {
		if (initialized) {
			return;
		}
		File[] leftovers = new File(FULL_UPLOAD_DIR).listFiles(File::isFile);
		if (leftovers != null) {
			for (File file : leftovers) {
				FILE_VS_ROTATED_TIME.putIfAbsent(file, file.lastModified());
			}
		}
		AgentScheduleManager.scheduleWithFixedDelay(FileUploadAPI::uploadRotatedFiles, UPLOAD_INTERVAL_IN_SEC, UPLOAD_INTERVAL_IN_SEC, TimeUnit.SECONDS);
		initialized = true;
	}

	public static void addFileEntry(File file, long rotatedTime) {
		FILE_VS_ROTATED_TIME.put(file, rotatedTime);
	}

	/**
	 * Oldest first, at most the per-schedule count. A file is deleted once uploaded, or unsent when
	 * its log type's retention days have passed since its rotation; a failed upload is tried again
	 * on the next run.
	 */
	private static void uploadRotatedFiles() {
		List<Map.Entry<File, Long>> rotated = FILE_VS_ROTATED_TIME.entrySet().stream().filter(e -> e.getValue() != -1L)
				.sorted(Map.Entry.comparingByValue()).limit(AgentConfigManager.getNumberOfFilesToBeUploadedPerSchedule()).collect(Collectors.toList());
		for (Map.Entry<File, Long> entry : rotated) {
			File file = entry.getKey();
			String logType = getLogType(file.getName());
			int retentionDays = AgentDynamicConfigManager.getRetentionDays(logType);
			if (!file.exists() || (retentionDays > 0 && entry.getValue() + TimeUnit.DAYS.toMillis(retentionDays) < DateTimeUtil.getCurrentTimeMillis())) {
				LOGGER.log(Level.INFO, "Dropping {0}: missing or older than {1} days", new Object[] { file, retentionDays });
			} else if (!uploadFile(new FileBody(file), file.getName(), AgentConfigManager.AGENT_CONFIG.getString("project.name"), AgentConfigManager.getServiceName(), logType)) {
				continue;
			}
			FILE_VS_ROTATED_TIME.remove(file);
			file.delete();
		}
	}

	private static String getLogType(String fileName) {
		Matcher matcher = FILE_NAME.matcher(fileName);
		String idKey = matcher.matches() ? matcher.group(1) : fileName;
		return idKey.substring(idKey.lastIndexOf('_') + 1);
	}

	public static boolean uploadFile(ContentBody body, String fileName, String project, String service, String logType) {
		try {
			URIBuilder builder = new URIBuilder(getUploadUrl());
			builder.addParameter("appname", project).addParameter("service", service).addParameter("logtype", logType).addParameter("fileName", fileName)
					.addParameter("account", CommonUtil.getHostAccount()).addParameter("ip", CommonUtil.getHostIpAddress());
			if (StringUtil.isNotEmptyOrNull(Util.getWarName())) {
				builder.addParameter("warName", Util.getWarName());
			}
			HttpPost post = new HttpPost(builder.build());
			post.setEntity(MultipartEntityBuilder.create().addPart("file", body).build());
			CustomHttpResponse response = AgentConnectionManager.execute(post);
			LOGGER.log(response.isSuccess() ? Level.INFO : Level.SEVERE, "Upload of {0}: status {1}", new Object[] { fileName, response.getStatusCode() });
			return response.isSuccess();
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception while uploading " + fileName, e);
			return false;
		}
	}

	/**
	 * The dynamic file-upload domain, else the next upload server of the dynamic list, else the
	 * log server domain.
	 */
	private static String getUploadUrl() throws Exception {
		AgentDynamicConfig config = AgentConfigManager.getAgentDynamicConfig();
		if (config != null && StringUtil.isNotEmptyOrNull(config.getFileUploadDomain())) {
			return AgentConnectionManager.UrlType.FILE_UPLOAD.getUrl(config.getFileUploadDomain());
		}
		IPAddressAndPort ip = config == null ? null : config.getIPToUpload();
		return ip != null ? AgentConnectionManager.UrlType.FILE_UPLOAD.getUrl(ip) : AgentConnectionManager.UrlType.FILE_UPLOAD.getUrl();
	}
}
