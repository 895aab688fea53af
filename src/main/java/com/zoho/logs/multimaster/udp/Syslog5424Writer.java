/*
 * Writes syslog records the same way as SyslogWriter but tries only one parser, so a record that
 * parser rejects is counted as a parsing failure and dropped.
 */
package com.zoho.logs.multimaster.udp;

import com.zoho.logs.manager.LogManager;
import com.zoho.logs.manager.writer.WriterConf;

import java.util.HashSet;
import java.util.Set;
import java.util.logging.Logger;

public class Syslog5424Writer extends SyslogWriter {
	private static final Logger LOGGER = Logger.getLogger(Syslog5424Writer.class.getName());
	
	/**
	 * Parser id 5, which UDPParserManager maps to Syslog5424Parser, is the only id tried.
	 */
	private static final Set<Integer> PROBABLE_PARSERS = new HashSet<Integer>(){{
		add(5);
	}};

	public Syslog5424Writer(LogManager logManager, WriterConf writerConf) throws Exception {
		super(logManager, writerConf);
	}

	@Override
	protected UDPMessageWrapper parseUDPMessage(byte[] entry) throws Exception {
		return UDPParserManager.producerSideParsing(entry, PROBABLE_PARSERS);
	}

}
