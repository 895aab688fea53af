/*
 * Turns each queued UDP record into a Kafka message. write parses the record into a
 * UDPMessageWrapper, builds a MessageKey from the wrapper's org, log type, format, service,
 * account, IP and meta JSON, and passes the key with the message bytes to the inherited sendData.
 * Subclasses narrow which parsers are tried by overriding parseUDPMessage.
 */
package com.zoho.logs.multimaster.udp;

import com.zoho.logs.common.date.DateUtil;
import com.zoho.logs.common.util.LoggerUtil;
import com.zoho.logs.manager.LogManager;
import com.zoho.logs.manager.kafka.MessageKey;
import com.zoho.logs.manager.writer.KafkaWriter;
import com.zoho.logs.manager.writer.WriterConf;

import java.util.logging.Level;
import java.util.logging.Logger;

public class SyslogWriter extends KafkaWriter {
	private static final Logger LOGGER = Logger.getLogger(SyslogWriter.class.getName());
	
	public SyslogWriter(LogManager logManager, WriterConf writerConf) throws Exception {
		super(logManager, writerConf);
	}
	@Override
	protected void init() {
		// keystr takes the name of whichever thread calls init.
		keystr=Thread.currentThread().getName();
	}
	protected UDPMessageWrapper parseUDPMessage(byte[] entry) throws Exception{
		return UDPParserManager.producerSideParsing(entry);
	}
	/**
	 * Returns 0 when the writer is not ready to send, and 1 when the entry fails isValid or no
	 * parser accepts it. Otherwise it returns whatever sendData returns.
	 */
	@Override
	public int write(byte[] entry) throws Exception {
		if(!isReadyForSend())
		{
			return 0;
		}
		if (!isValid(entry)) {
			return 1;
		}
		// Parse time is measured only for the FINE log lines below.
		long startTime = DateUtil.getCurrentTimeMillis();
		UDPMessageWrapper udpLogMsgWrapper = parseUDPMessage(entry);
		long endTime = DateUtil.getCurrentTimeMillis();
		if(udpLogMsgWrapper==null) {
			LOGGER.log(Level.FINE,"ParseUDP took {0} and returned null for {1} ",new Object[] {endTime-startTime,new LoggerUtil.StringByteArrayWrapper(entry)});
			return 1;
		}
		LOGGER.log(Level.FINE,"ParseUDP took {0} for {1}",new Object[] {endTime-startTime,new LoggerUtil.StringByteArrayWrapper(entry)});
		MessageKey key=new MessageKey(udpLogMsgWrapper.getOrgID(), udpLogMsgWrapper.getLogTypeID(), (short)udpLogMsgWrapper.getMsgFormat(), (short) 3, udpLogMsgWrapper.getServiceID(), udpLogMsgWrapper.getAccount(), udpLogMsgWrapper.getIP(),udpLogMsgWrapper.getMetaJson());
		int status = sendData(String.valueOf(udpLogMsgWrapper.getOrgID()), udpLogMsgWrapper.getServiceID(), udpLogMsgWrapper.getLogTypeID(), key, udpLogMsgWrapper.getMessage(), true);
		return status; 
	}
	
}
