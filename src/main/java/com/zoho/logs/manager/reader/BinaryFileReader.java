/*
 * Uploads one file to the server through a LogManager. It first sends a start control packet, then
 * each record's raw text with a control byte, then an end control packet. It then polls until the
 * server's response is available. A null return means a packet could not be delivered or the wait
 * timed out.
 */
package com.zoho.logs.manager.reader;

import com.csvreader.CsvReader;
import com.zoho.logs.common.jsonorg.JSONObject;
import com.zoho.logs.common.util.ByteUtil;
import com.zoho.logs.common.util.CSVReaderUtil;
import com.zoho.logs.common.util.IOUtil;
import com.zoho.logs.manager.LogManager;
import com.zoho.logs.manager.LogManagerResponse;
import com.zoho.logs.manager.executor.LogManagerWriterUtil;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

public class BinaryFileReader
{
	private static final Logger LOGGER = Logger.getLogger(BinaryFileReader.class.getName());

	private File file;
	private LogManager logManager;
	
	private static char delimiter = ' ';

	public BinaryFileReader(File file, LogManager logManager)
	{
		this.file = file;
		this.logManager = logManager;
	}

	/**
	 * In every LogManagerWriterUtil call here, a true result means delivery failed, so upload
	 * stops at once and returns null.
	 */
	public LogManagerResponse upload(JSONObject controlPacketJson) throws Exception
	{
		int numRecords = 0;
		boolean msg_ack = false;
		DataInputStream fileInStream = null;
		CsvReader cr = null;
		try
		{
			fileInStream = new DataInputStream(new FileInputStream(file));
			// Send a control packet before writing the messages
			msg_ack = LogManagerWriterUtil.sendControlPacket(logManager, false, controlPacketJson);

			if(msg_ack)
			{
				LOGGER.log(Level.INFO, "Can't deliver the start of file json packet");
				return null;
			}
	
			// Records are split on spaces, yet the whole raw record text is sent unchanged, so the
			// delimiter only affects where one record ends and the next begins.
			cr = CSVReaderUtil.getCSVReader(fileInStream, delimiter);
			while (cr.readRecord())
			{
				// String.getBytes() encodes with the platform default charset.
				byte[] msg = cr.getRawRecord().getBytes();
				numRecords++;
				msg_ack = LogManagerWriterUtil.writeDataWithControlByte(logManager, msg);
				if (msg_ack)
				{
					LOGGER.log(Level.INFO, "Cant deliver the {0}th message from file", numRecords);
					return null;
				}
			}

			return handleEOF(controlPacketJson);
		}
		catch (EOFException eof)
		{
			// A truncated file is still closed out with the end packet, so the records already
			// sent are completed.
			LOGGER.log(Level.WARNING, "EOFException while reading file {0}", file.getAbsolutePath());
			return handleEOF(controlPacketJson);
		} 
		finally
		{
			// Runs on every exit path, so the count is logged even when upload returns null or
			// throws.
			LOGGER.log(Level.INFO, "Num records read from this file - {0}", numRecords);
			IOUtil.closeStream(fileInStream);
		}
	}

	private LogManagerResponse handleEOF(JSONObject controlPacketJson) throws Exception
	{
		boolean msg_ack;
		// Write the last json packet denoting end of file
		msg_ack = LogManagerWriterUtil.sendControlPacket(logManager, true, controlPacketJson);

		if (msg_ack)
		{
			LOGGER.log(Level.INFO, "Cant deliver the end of file json packet");
			return null;
		}
		// Read response
		int timeCheck = 0;
		// On each pass it reads any input, writes a dummy byte and sleeps 500 ms.
		while (logManager.isResponseNotAvailable())
		{
			logManager.read();
			// write a dummy byte while waiting for the response
			logManager.write(ByteUtil.DUMMY_BYTE);
			Thread.sleep(500);
			// This check runs after each sleep, and the 141st pass (timeCheck 140) returns null,
			// about 70.5 seconds of waiting.
			if(timeCheck == 140){
				LOGGER.log(Level.INFO, "Timeout occured while waiting for response from server");
				return null;
			}
			timeCheck++;
		}
		return logManager.getLogManagerResponse();
	}

}
