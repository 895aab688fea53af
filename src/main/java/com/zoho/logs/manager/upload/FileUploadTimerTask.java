/*
 * Each run walks every service directory under failedLogsDir and keeps only files last modified
 * before the start of the current hour. For each file, it matches the service name joined with the
 * file name against FILE_NAME_REGEX and builds a log header from the groups. It then opens a
 * LogManager on the "generic" configuration, uploads the file, and stops that LogManager. A
 * failure for one file is logged and the file stays for the next run. Failures do not affect other
 * files.
 */
package com.zoho.logs.manager.upload;

import com.zoho.logs.common.date.StartEndTime;
import com.zoho.logs.common.jsonorg.JSONObject;
import com.zoho.logs.manager.LogHeaderConf;
import com.zoho.logs.manager.LogManager;
import com.zoho.logs.manager.LogManagerProperties;
import com.zoho.logs.manager.LogManagerResponse;
import com.zoho.logs.manager.LogManagerUtil;
import com.zoho.logs.manager.reader.BinaryFileReader;
import com.zoho.logs.manager.util.LogManagerErrorConstants;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Uploads what the fail-over file writer wrote (failedLogsDir/service/yyyy/MM/dd/HH/logtype_appip_account_orgid.log)
 * to the log server through the writers of the "generic" section of logmanager.yaml, as a file upload
 * (BinaryFileReader: control packet, records, end packet, response), and deletes each file the server
 * accepted. Files written to in the current hour may still be open and wait for a later run.
 */
public class FileUploadTimerTask extends TimerTask {

	private static final Logger LOGGER = Logger.getLogger(FileUploadTimerTask.class.getName());
	private static final String UPLOAD_LOG_CONF = "generic";
	private static FileUploadTimerTask instance;

	private final String failedLogsDir;

	private FileUploadTimerTask(String failedLogsDir) {
		this.failedLogsDir = failedLogsDir;
	}

	/**
	 * Only the first caller's directory is kept. Later calls get the same instance whatever
	 * directory they pass.
	 */
	public static synchronized FileUploadTimerTask getInstance(String failedLogsDir) {
		if (instance == null) {
			instance = new FileUploadTimerTask(failedLogsDir);
		}
		return instance;
	}

	@Override
	public void run() {
		// listFiles returns null when the directory is missing or unreadable, and the run then
		// does nothing.
		File[] services = new File(failedLogsDir).listFiles(File::isDirectory);
		if (services == null) {
			return;
		}
		long hourStart = StartEndTime.getCurrentHourStartTime();
		for (File service : services) {
			List<File> files;
			// Try-with-resources closes the walk's directory handles. An I/O error skips only this
			// service.
			try (Stream<Path> paths = Files.walk(service.toPath())) {
				// Files touched during the current hour are held back for a later run.
				files = paths.map(Path::toFile).filter(f -> f.isFile() && f.lastModified() < hourStart).collect(Collectors.toList());
			} catch (Exception e) {
				LOGGER.log(Level.INFO, "Unable to list " + service, e);
				continue;
			}
			for (File file : files) {
				// The service directory name is prefixed with "_" so that one pattern yields the
				// service as group 1, along with the parts of the file name.
				Matcher name = FileUploadConstants.FILE_NAME_REGEX.matcher(service.getName() + "_" + file.getName());
				if (!name.matches()) {
					LOGGER.log(Level.INFO, "Skipping {0}: not a fail-over file", file);
					continue;
				}
				try {
					upload(file, name);
				} catch (Exception e) {
					LOGGER.log(Level.INFO, "Upload of " + file + " failed", e);
				}
			}
		}
	}

	private static void upload(File file, Matcher name) throws Exception {
		LogHeaderConf header = new LogHeaderConf();
		header.setServiceName(name.group(1));
		header.setLogType(name.group(2));
		header.setAppIpAddress(name.group(3));
		header.setAccount(name.group(4));
		// Group 5 still ends with the file's ".log", which is stripped here; for example, "42.log"
		// becomes "42".
		header.setOrgId(name.group(5).replaceFirst("\\.log$", ""));
		LogManagerProperties properties = new LogManagerProperties();
		properties.setLogManagerConfPath(LogManagerUtil.getLogManagerConfFilePath());
		// A separate LogManager is created for each file. The finally block below stops it whether
		// the upload succeeds, is refused or throws.
		LogManager logManager = LogManager.getLogManager(UPLOAD_LOG_CONF, properties, header);
		try {
			JSONObject controlPacket = new JSONObject();
			controlPacket.put("filename", file.getName());
			controlPacket.put("type", FileUploadConstants.MULTIMASTER);
			LogManagerResponse response = new BinaryFileReader(file, logManager).upload(controlPacket);
			// A null response or any status other than RESPONSE_OK leaves the file on disk to be
			// tried again on the next run.
			if (response != null && response.getStatus() == LogManagerErrorConstants.RESPONSE_OK) {
				Files.delete(file.toPath());
				LOGGER.log(Level.INFO, "Uploaded and deleted {0}", file);
			} else {
				LOGGER.log(Level.INFO, "Upload of {0} not accepted: {1}", new Object[]{file, response});
			}
		} finally {
			logManager.stopLogManager();
		}
	}
}
