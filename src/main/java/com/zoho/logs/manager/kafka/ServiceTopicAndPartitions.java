/*
 * Chooses the Kafka topic partition for a service's messages. It rotates through a
 * log-type-specific list when one exists for the log type, and through the service-wide list
 * otherwise.
 */
package com.zoho.logs.manager.kafka;

import com.zoho.logs.common.util.MapUtil;
import com.zoho.logs.common.util.collection.RoundRobinList;
import com.zoho.logs.shaded.org.apache.kafka.common.TopicPartition;

import java.util.List;
import java.util.Map;

public class ServiceTopicAndPartitions {

	final RoundRobinList<TopicPartition> serviceTopicAndPartition;
	final Map<Long, RoundRobinList<TopicPartition>> logtypeTopicAndPartitions;
	final boolean isLogtypeSpecificMappingPresent;

	public ServiceTopicAndPartitions(RoundRobinList<TopicPartition> serviceTopicAndPartition,
			Map<Long, RoundRobinList<TopicPartition>> logtypeTopicAndPartitions) {
		super();
		this.serviceTopicAndPartition = serviceTopicAndPartition;
		this.logtypeTopicAndPartitions = logtypeTopicAndPartitions;
		// Computed once here, so a map that was empty at construction is not consulted even if
		// entries are added later through the shared reference.
		this.isLogtypeSpecificMappingPresent = MapUtil.isNotEmpty(this.logtypeTopicAndPartitions);
	}

	public TopicPartition getTopicPartition(Long logTypeID) {
		if (isLogtypeSpecificMappingPresent) {
			RoundRobinList<TopicPartition> topicAndPartitions = logtypeTopicAndPartitions.get(logTypeID);
			if (topicAndPartitions != null) {
				return topicAndPartitions.getNext();
			}
		}
		return serviceTopicAndPartition.getNext();
	}

	@Override
	public String toString() {
		return "ServiceTopicAndPartitions : [" + serviceTopicAndPartition + "," + logtypeTopicAndPartitions + "]";
	}

	/**
	 * Same precedence as getTopicPartition, but returns the whole chosen list instead of one
	 * partition.
	 */
	public List<TopicPartition> getTopicPartitionsList(Long logtypeId) {
		if (isLogtypeSpecificMappingPresent) {
			RoundRobinList<TopicPartition> topicAndPartitions = logtypeTopicAndPartitions.get(logtypeId);
			if (topicAndPartitions != null) {
				return topicAndPartitions.getList();
			}
		}
		return serviceTopicAndPartition.getList();
	}
}
