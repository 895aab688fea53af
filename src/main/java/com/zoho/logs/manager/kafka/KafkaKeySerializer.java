package com.zoho.logs.manager.kafka;

import com.zoho.logs.common.jsonorg.JSONObject;
import com.zoho.logs.shaded.org.apache.kafka.common.errors.SerializationException;
import com.zoho.logs.shaded.org.apache.kafka.common.serialization.Serializer;

/**
 * Writes a MessageKey in its own binary layout (see MessageKey.setData). A key built from a key
 * JSON has no bytes yet; it is encoded from its fields in the same layout.
 */
public class KafkaKeySerializer implements Serializer<MessageKey> {

	@Override
	public byte[] serialize(String topic, MessageKey key) {
		if (key == null) {
			return null;
		}
		if (key.toBytes() != null) {
			return key.toBytes();
		}
		try {
			byte[] otherMeta = key.otherMeta();
			return new MessageKey(key.getOrgID(), key.getLogTypeID(), key.getMsgFormat().shortValue(), key.getSource().shortValue(), key.getServiceID(),
					key.getAccount(), key.getIP(), otherMeta == null ? null : new JSONObject(otherMeta)).toBytes();
		} catch (Exception e) {
			throw new SerializationException("Unable to serialize key " + key, e);
		}
	}
}
