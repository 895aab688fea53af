/*
 * Sends each log to the current target and fails over when a send throws: the failing target is
 * rotated, a RetryRunner is started for it, it joins the failed list, any bytes queued by a Kafka
 * target are drained into the fail-over, and the fail-over becomes current. A target that is not a
 * DiskFileTarget fails over to the file-disk transport's target, and a DiskFileTarget fails over
 * to a DiscardingTarget, which is never replaced. When a RetryRunner sees its target recover, it
 * calls takeOver to swap that target back in. log and takeOver are synchronized on the manager, so
 * switches happen one at a time.
 */
package com.zoho.logs.logclient.v2.target;

import com.zoho.logs.common.exception.LogException;
import com.zoho.logs.common.jsonorg.JSONObject;
import com.zoho.logs.logclient.util.logging.LoggerUtil;
import com.zoho.logs.logclient.v2.config.AgentConfig;
import com.zoho.logs.logclient.v2.config.AgentDynamicConfigManager;
import com.zoho.logs.logclient.v2.error.LogAgentErrorCodes;
import com.zoho.logs.logclient.v2.json.ZLMap;
import com.zoho.logs.logclient.v2.metrics.AgentMetrics;
import com.zoho.logs.logclient.v2.metrics.AgentMetricsRegistry;
import com.zoho.logs.shaded.com.codahale.metrics.Counter;
import com.zoho.logs.shaded.com.google.common.collect.Lists;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TargetManager {

	private static final Logger LOGGER = Logger.getLogger(TargetManager.class.getName());
	/**
	 * The target the manager was built with; only its recovery clears the whole fail-over chain.
	 */
	private Target primaryTarget;
	private Target currentTarget;
	/**
	 * Targets that failed and still await recovery; they are closed together with the current
	 * target.
	 */
	private List<Target> failedTargets = Lists.newArrayListWithCapacity(2);
	private List<RetryRunner> retries = Lists.newArrayListWithCapacity(2);
	private final Counter droppedLogCounter;

	public TargetManager(Target target) {
		this.primaryTarget = target;
		this.currentTarget = primaryTarget;
		// Tagged with the primary target's id key; counts queued Kafka logs that could not be
		// moved to the fail-over.
		droppedLogCounter = AgentMetricsRegistry.getOrAddCounter("MessageDrop", "FailedTarget", "count", Collections.singletonMap("id", target.idKey), false);
	}

	public synchronized void log(final ZLMap log, boolean isQueueThresholdReached, boolean doCloseTarget) {
		try {
			// A full queue forces fail-over for every current target except a DiskFileTarget, by
			// taking the same catch path as a send failure.
			if (isQueueThresholdReached && !(currentTarget instanceof DiskFileTarget)) {
				throw new LogException(LogAgentErrorCodes.QUEUE_THRESHOLD_REACHED, "Logs will be forwarded to failover target since primary target's queue threshold is reached.");
			}
			closeTargetIfNeeded(doCloseTarget);
			this.currentTarget.send(log);
		} catch (Exception e) {
			// A DiscardingTarget ends the chain, so its failures are swallowed without a switch.
			if (!(this.currentTarget instanceof DiscardingTarget)) {
				final Target failOverTarget = getFailOverSink(this.currentTarget);
				if (e instanceof LogException && ((LogException) e).getErrorCode() == LogAgentErrorCodes.QUEUE_THRESHOLD_REACHED) {
					LoggerUtil.logPerTenMinutes(LOGGER, Level.WARNING, "Primary queue reached its threashold,", currentTarget.idKey.toString());
				} else if(isKafkaTargetSendFailedException(e)) {
					LoggerUtil.logPerMinute(LOGGER, Level.WARNING, "Unable to send message to kafka (primary target) for {0}. Messages will be forwarded through FailOverTarget {1}", new Object[]{currentTarget, failOverTarget}, currentTarget.idKey.toString());
				} else {
					LoggerUtil.logPerMinute(LOGGER, Level.WARNING, "Fail-over from " + this.currentTarget + " to " + failOverTarget + " due to", e, currentTarget.idKey.toString());
				}
				// A rotation failure is ignored so that the switch still goes ahead.
				try {
					if (currentTarget != null) {
						currentTarget.rotate();
						currentTarget.cancelRotationTrigger();
					}
				} catch (IOException e1) {
				}
				retryFailedSinks(this.currentTarget);
				failedTargets.add(currentTarget);
				recoverDataFromFailedTarget(this.currentTarget, failOverTarget);
				currentTarget = failOverTarget;
				failOverTarget.markTargetSwitchMetrics();
				// For a Kafka send failure the current log is not resent. Otherwise the recursive
				// call passes false for both flags so it goes straight to the new target; if that
				// also throws, the chain advances again, for example from disk to discarding.
				if(!isKafkaTargetSendFailedException(e)) {
					log(log, false, false);
				}
			}
		}
	}

	private boolean isKafkaTargetSendFailedException(Exception e) {
		return e instanceof LogException && ((LogException) e).getErrorCode()  == LogAgentErrorCodes.UNABLE_TO_SEND_TO_KAFKA;
	}

	private void recoverDataFromFailedTarget(final Target failedTarget, final Target failOverTarget) {
		if (failedTarget instanceof KafkaTarget) {
			// Drains the failed Kafka target's queue completely. Each entry goes to a FileTarget
			// fail-over, or is counted as dropped when the fail-over is not a FileTarget.
			while (failedTarget.failedQueue.size() != 0) {
				byte[] logBytes = failedTarget.failedQueue.poll();
				if (failOverTarget instanceof FileTarget) {
					FileTarget fileTarget = (FileTarget) failOverTarget;
					try {
						fileTarget.send0(logBytes);
					} catch (IOException e) {
						droppedLogCounter.inc();
						try {
							// On a write failure the bytes are parsed as JSON so the received-time
							// field can mark a metered failure; a parse failure is only logged.
							JSONObject log = new JSONObject(logBytes);
							AgentMetrics.markMeterFailure(failedTarget.idKey.logTypeName, log.getLong("_zl_received_time"));
						} catch (Exception ex) {
							LoggerUtil.logPerTenMinutes(LOGGER, Level.SEVERE, "Unable to parse message", e, "PARSE_JSON_EXCPETION");
						}
						LoggerUtil.logPerTenMinutes(LOGGER, Level.SEVERE, "Unable to add to failed log", e, currentTarget.idKey.toString());
					}
				}  else {
					droppedLogCounter.inc();
				}
			}
		}
	}

	synchronized void takeOver(final RetryRunner recoveredSink) {
		synchronized (currentTarget) {
			failedTargets.remove(recoveredSink.failedTarget);
			retries.remove(recoveredSink);
			recoveredSink.cancel();
			LOGGER.log(Level.INFO, "Recovery take-over {0} replaced with {1}.", new Object[]{currentTarget, recoveredSink.failedTarget});
			// The replaced target is not closed at once: it is rotated after a five second delay.
			this.currentTarget.scheduleForDelayedClosing();
			this.currentTarget.removeAgentMertricsFromRegistry();
			currentTarget = recoveredSink.failedTarget;
		}
		// Once the primary is back, the remaining failed targets are forgotten and their retries
		// are cancelled.
		if (primaryTarget == recoveredSink.failedTarget) {
			failedTargets.clear();
			retries.forEach(RetryRunner::cancel);
			retries.clear();
		}
	}

	private void retryFailedSinks(final Target failedTarget) {
		final RetryRunner retryRunner = new RetryRunner(this, failedTarget);
		this.retries.add(retryRunner);
		retryRunner.start();
	}

	private Target getFailOverSink(Target failedTarget) {
		if (failedTarget instanceof DiskFileTarget) {
			return new DiscardingTarget(failedTarget.idKey, failedTarget.agentConfig);
		}
		return AgentConfig.TransportMechanism.FILE_DISK.getTarget(failedTarget.idKey, failedTarget.agentConfig);
	}

	private void closeTargetIfNeeded(boolean doCloseTarget) {
		try {
			// A rotation failure does not stop the remaining steps; exceptions are only logged at INFO.
			if (doCloseTarget) {
				LOGGER.log(Level.INFO, "Closing current target {0} , failed Targets list {1}, retries List {2} ", new Object[]{currentTarget, failedTargets.toString(), retries.toString()});
				try {
					this.currentTarget.rotate();
				} finally {
					// The nested finally cancels and clears the retries even if closing a target
					// throws.
					try {
						this.currentTarget.cancelRotationTrigger();
						this.currentTarget.close();
						this.currentTarget.removeAgentMertricsFromRegistry();
						AgentDynamicConfigManager.removeFromConfigNotification(currentTarget);
						closeFailedTargets();
					} finally {
						retries.forEach(RetryRunner::cancel);
						retries.clear();
					}
				}
			}
		} catch (Exception e) {
			LOGGER.log(Level.INFO, "Exception while closing target", e);
		}
	}

	private void closeFailedTargets() throws Exception{
		for (Target target : failedTargets) {
			AgentDynamicConfigManager.removeFromConfigNotification(target);
			target.close();
			target.removeAgentMertricsFromRegistry();
		}
		failedTargets.clear();
	}

}
