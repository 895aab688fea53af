package com.zoho.logs.manager.writer;

import com.zoho.logs.common.date.DateTimeFormat;
import com.zoho.logs.common.date.DateTimeUtil;
import com.zoho.logs.common.util.IOUtil;
import com.zoho.logs.manager.LogHeaderConf;
import com.zoho.logs.manager.LogManager;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Appends records, one a line, to files under the entry's "dir" (${user.home} allowed):
 * dir/service/yyyy/MM/dd/HH/logtype_appip_account_orgid.log, the hour being the one of the file's
 * opening (a new file at each rotation). This is the layout the server's cleanup, size collector
 * and failed-log upload timers read (logmanager.yaml entries of type "file").
 */
public class FileWriter extends LogWriter {

	private static final Logger LOGGER = Logger.getLogger(FileWriter.class.getName());
	private OutputStream out;
	private File file;

	public FileWriter(LogManager logManager, WriterConf writerConf) {
		super(logManager, writerConf);
	}

	@Override
	public void open() throws Exception {
		super.open();
		LogHeaderConf header = logManager.getLogHeaderConf();
		String dir = IOUtil.replaceUserHome(String.valueOf(writerConf.writerParams.get("dir")));
		String hourPath = DateTimeFormat.yyyy_slash_MM_slash_dd_slash_HH.format(DateTimeUtil.getCurrentTimeMillis());
		File hourDir = new File(dir, header.getServiceName() + File.separator + hourPath);
		if (!hourDir.isDirectory() && !hourDir.mkdirs()) {
			throw new IOException("Unable to create " + hourDir);
		}
		file = new File(hourDir, header.getLogType() + "_" + header.getAppIpAddress() + "_" + header.getAccount() + "_" + header.getOrgID() + ".log");
		out = new BufferedOutputStream(new FileOutputStream(file, true));
		LOGGER.log(Level.INFO, "Writing {0} to {1}", new Object[]{header.getUniqueKey(), file});
	}

	/**
	 * The file holds records only: where they come from is in its path.
	 */
	@Override
	public void writeHeader(byte[] entry) {
	}

	@Override
	public int write(byte[] entry) throws Exception {
		// empty records are the keep-alive packets of socket writers
		if (entry.length == 0) {
			return getWriteSuccessStatus();
		}
		out.write(entry);
		out.write('\n');
		return getWriteSuccessStatus();
	}

	@Override
	public void flush() throws Exception {
		if (out != null) {
			out.flush();
		}
	}

	@Override
	public void close() throws Exception {
		setHeaderWritten(false);
		if (out != null) {
			OutputStream stream = out;
			out = null;
			stream.close();
		}
	}

	@Override
	public boolean isRotateSupported() {
		return true;
	}

	@Override
	public int rotate() throws Exception {
		close();
		open();
		return 3;
	}

	@Override
	public boolean isRetrySupported() {
		return getWriterConf().isRetrySupported();
	}
}
