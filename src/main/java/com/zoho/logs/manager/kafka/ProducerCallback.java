/*
 * Kafka send callback that acts only on failed sends. With a KafkaWriter, failed syslog records
 * are logged and dropped, while other record values go back to the writer through addFailedData.
 * Every other failure ends in a per-minute log keyed by service ID.
 */
package com.zoho.logs.manager.kafka;

import com.zoho.logs.logclient.util.logging.LoggerUtil;
import com.zoho.logs.logclient.v2.target.KafkaTarget;
import com.zoho.logs.manager.writer.KafkaWriter;
import com.zoho.logs.manager.writer.LogWriter;
import com.zoho.logs.shaded.org.apache.kafka.clients.producer.Callback;
import com.zoho.logs.shaded.org.apache.kafka.clients.producer.ProducerRecord;
import com.zoho.logs.shaded.org.apache.kafka.clients.producer.RecordMetadata;

import java.util.logging.Level;
import java.util.logging.Logger;

public class ProducerCallback implements Callback {

	private static final Logger LOGGER = Logger.getLogger(ProducerCallback.class.getName());

	protected ProducerRecord<MessageKey, byte[]> record;
	protected LogWriter writer;
	protected KafkaTarget target;
	protected boolean isSyslog;

	public ProducerCallback(ProducerRecord<MessageKey, byte[]> record, LogWriter writer, KafkaTarget target,
			boolean isSyslog) {
		super();
		this.record = record;
		this.writer = writer;
		this.target = target;
		this.isSyslog = isSyslog;
	}

	@Override
	public void onCompletion(RecordMetadata recordMetaData, Exception exception) {
		if (exception != null) {
			try {
				if (writer != null && writer instanceof KafkaWriter) {
					if (isSyslog) {
						// Syslog failures are throttled per service_logtype pair and return early,
						// skipping addFailedData and the general log below.
						LoggerUtil.logPerMinute(LOGGER, Level.SEVERE, "unable to send syslog data to kafaka", exception,
								record.key().getServiceID() + "_" + record.key().getLogTypeID());
						return;
					} else {
						byte[] value = record.value();
						writer.addFailedData(value);
					}
				}
			} catch (Exception e) {
				// A failure while handing off the value is logged with that value decoded in the
				// default charset.
				LOGGER.log(Level.SEVERE, "unable to write data " + new String(record.value()) + " due to ", e);
			}
			LoggerUtil.logPerMinute(LOGGER, Level.SEVERE, "unable to send to kafaka", exception,
					record.key().getServiceID().toString());
		}
	}
}
