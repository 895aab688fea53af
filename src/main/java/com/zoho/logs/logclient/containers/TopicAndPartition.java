package com.zoho.logs.logclient.containers;

/**
 * A Kafka topic and partition as the dynamic configuration gives it: {"topic": .., "partition": ..}.
 */
public class TopicAndPartition {
    public String topic;
    public int partition;
}
