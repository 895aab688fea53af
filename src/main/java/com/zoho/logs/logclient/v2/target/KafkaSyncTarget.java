/*
 * Sends each log to Kafka at once instead of buffering it. send0 takes the next topic and
 * partition from the log type's round-robin list in the dynamic config, puts the partition on the
 * shared key, and passes the data to the producer. The -1L rotation interval is passed up to
 * KafkaTarget. Any failure, including a missing log type entry, is rethrown as an IOException.
 */
package com.zoho.logs.logclient.v2.target;

import com.zoho.logs.logclient.containers.TopicAndPartition;
import com.zoho.logs.logclient.v2.config.AgentConfig;
import com.zoho.logs.logclient.v2.config.AgentConfigManager;
import com.zoho.logs.logclient.v2.json.ZLMap;
import com.zoho.logs.logclient.v2.key.ProjectServiceLogTypeNames;

import java.io.IOException;

public class KafkaSyncTarget extends KafkaTarget {

  public KafkaSyncTarget(ProjectServiceLogTypeNames idKey, AgentConfig agentConfig) {

    super(idKey, agentConfig, -1L);
  }

  @Override
  protected boolean send0(byte[] data, ZLMap log) throws IOException {

    try {
      TopicAndPartition tap = AgentConfigManager.getAgentDynamicConfig()
          .logTypeNameVsLogTypeInfo.get(idKey.logTypeName)
          .loadRoundRobinListAndGet();
      // The key object is shared across sends, so its partition is overwritten on every call.
      key.setPartId(tap.partition);
      kafkaProducer.sendData(this, tap.topic, key, data, false);
      return true;
    } catch (Exception e1) {
      throw new IOException(e1);
    }
  }
}
