/*
 * Kafka completion callback that hands the raw bytes of a failed record back to its KafkaTarget;
 * successful sends do nothing.
 */
package com.zoho.logs.logclient.kafka;

import com.zoho.logs.logclient.v2.target.KafkaTarget;
import com.zoho.logs.shaded.org.apache.kafka.clients.producer.Callback;
import com.zoho.logs.shaded.org.apache.kafka.clients.producer.ProducerRecord;
import com.zoho.logs.shaded.org.apache.kafka.clients.producer.RecordMetadata;

import java.util.logging.Level;
import java.util.logging.Logger;

public class LogAgentProducerCallBack implements Callback{
	
	private static final Logger LOGGER = Logger.getLogger(LogAgentProducerCallBack.class.getName());
	
	protected ProducerRecord record;
	protected KafkaTarget target;
	
	public LogAgentProducerCallBack(ProducerRecord record, KafkaTarget target) {
		this.record = record;
		this.target = target;
	}

	@Override
	public void onCompletion(RecordMetadata recordMetaData, Exception exception) {
		// Both checks are needed: a success passes a null exception, and without a target there is
		// nowhere to return the record. The value cast assumes byte[] records; any other type
		// fails inside the try and lands in the catch.
		if(exception!=null && target!=null) {
			try {
				target.handleAsyncFailure((byte[]) record.value());
			}catch(Exception e) {
				// errors while handling the failure are logged and the record is dropped
				LOGGER.log(Level.WARNING, "Failed record could not be handed back to its target and was dropped", e);
			}
		}
	}

}
