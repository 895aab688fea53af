package com.zoho.logs.logclient.v2.target;

import com.zoho.logs.common.exception.LogException;
import com.zoho.logs.common.metrics.LogCounter;
import com.zoho.logs.common.metrics.LogMeter;
import com.zoho.logs.common.util.containers.Tuple;
import com.zoho.logs.logclient.v2.AgentScheduleManager;
import com.zoho.logs.logclient.v2.config.AgentConfig;
import com.zoho.logs.logclient.v2.config.ConfigNotifier;
import com.zoho.logs.logclient.v2.json.Util;
import com.zoho.logs.logclient.v2.json.ZLMap;
import com.zoho.logs.logclient.v2.key.ProjectServiceLogTypeNames;
import com.zoho.logs.logclient.v2.listener.LogListenerFactory;
import com.zoho.logs.logclient.v2.listener.LogListenerInternal;
import com.zoho.logs.logclient.v2.metrics.AgentMetricsRegistry;
import com.zoho.logs.logclient.v2.queue.LBQueue;

import java.io.Flushable;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * All the targets state and behavior definition goes here
 */
public abstract class Target extends ConfigNotifier implements AutoCloseable, Flushable {

	private static final Logger LOGGER = Logger.getLogger(Target.class.getName());

	//---Metric names and tag keys---
	private static final String ID = "id";
	private static final String TARGET_ID = "targetId";
	private static final String TARGET_STRING = "Target";
	private static final String COUNT = "count";
	private static final String SHORTEN = "shorten";
	private static final String LOG_COUNT = "log-count";
	private static final String LOG_SIZE = "log-size";
	private static final String SWITCH_COUNT = "switch-count";
	//---------------------------------------

	private static final AtomicInteger ID_GENERATOR = new AtomicInteger(1);
	/**
	 * Delay before a target handed to scheduleForDelayedClosing is rotated: 5 * 1000 = 5000 ms.
	 */
	private static final int SCHEDUE_TIME_FORDELAY_CLOSING_IN_MILLIS = 5 * 1000;
	public final int id;
	public final ProjectServiceLogTypeNames idKey;
	public final AgentConfig agentConfig;
	protected final long rotationIntervalInMillis;
	private ScheduledFuture rotationTriggerFuture;
	protected boolean isOpen = false;
	/**
	 * Set by the rotation trigger task; it is read and cleared on the sending thread in validate,
	 * so rotation never runs on the scheduler thread.
	 */
	public volatile boolean doRotate = false;
	private final Collection<LogListenerInternal> shortenListeners;
	private final LogMeter logCountMeter;
	private final LogMeter logSizeMeter;
	private final LogCounter logCounter;
	private final LogCounter shortenCounter;
	private final LogCounter targetSwitchCounter;
	private final Map<String, String> tag;

	LBQueue<byte[]> failedQueue;

	public Target(final ProjectServiceLogTypeNames idKey, final AgentConfig agentConfig) {
		// -1L means no time-based rotation trigger is registered.
		this(idKey, agentConfig, -1L);
	}

	public Target(final ProjectServiceLogTypeNames idKey, final AgentConfig agentConfig, final long rotationIntervalInMillis) {
		// Ids start at 1 and are unique per process across every Target subclass; they tag this
		// target's metrics.
		this.id = ID_GENERATOR.getAndIncrement();
		this.idKey = idKey;
		this.agentConfig = agentConfig;
		this.rotationIntervalInMillis = rotationIntervalInMillis;
		this.shortenListeners = LogListenerFactory.getShortenMessageListeners(idKey, agentConfig.getClass(idKey.logTypeName, "log.listener.truncate"));
		this.tag = new HashMap<>();
		tag.put(ID, idKey.toString());
		tag.put(TARGET_ID, String.valueOf(this.id));
		this.logCounter = (LogCounter) AgentMetricsRegistry.getOrAddCounter(TARGET_STRING, this.getClass().getSimpleName(), COUNT, tag, false);
		this.shortenCounter = (LogCounter) AgentMetricsRegistry.getOrAddCounter(TARGET_STRING, this.getClass().getSimpleName(), SHORTEN, tag, false);
		this.logCountMeter = (LogMeter) AgentMetricsRegistry.getOrAddMeter(TARGET_STRING, this.getClass().getSimpleName(), LOG_COUNT, tag, false);
		this.logSizeMeter = (LogMeter) AgentMetricsRegistry.getOrAddMeter(TARGET_STRING, this.getClass().getSimpleName(), LOG_SIZE, tag, false);
		this.targetSwitchCounter = (LogCounter) AgentMetricsRegistry.getOrAddCounter(TARGET_STRING, this.getClass().getSimpleName(), SWITCH_COUNT, tag, false);
		if(!(this instanceof UDPTarget)){
			LOGGER.log(Level.INFO, "Created {0}", this);
		}

	}

	/**
	 * Initializes this target if it is not yet initialized.
	 *
	 * @throws IOException
	 */
	protected final void openIfNeeded() throws IOException {
		// open0, ping and the trigger run before isOpen is set, so if any of them throws, the
		// target stays closed and the next send tries the whole sequence again.
		if (!isOpen) {
			open0();
			ping();
			registerRotationTrigger();
			isOpen = true;
		}
	}

	private void registerRotationTrigger() {
		// -1L disables the trigger.
		if (rotationIntervalInMillis == -1L) {
			return;
		}
		// Cancels any earlier trigger so at most one is pending. Because rotate clears isOpen, the
		// next open registers a fresh trigger, which repeats rotation once per interval.
		cancelRotationTrigger();
		rotationTriggerFuture = AgentScheduleManager.schedule(() -> {
			doRotate = true;
			LOGGER.log(Level.INFO, "rotation trigger {0}.", Target.this);
		}, rotationIntervalInMillis, TimeUnit.MILLISECONDS);
	}

	/**
	 * initializes this target
	 * <p>
	 * This method is called by {link #openIfNeeded()}
	 *
	 * @throws IOException
	 */
	protected abstract void open0() throws IOException;

	/**
	 * ping's this target to see whether it is reachable
	 *
	 * @return true indicates that target is reachable
	 * @throws IOException
	 */
	protected boolean ping() throws IOException {
		return true;
	}

	public int getMaxSizeSupported() {
		// 262144 bytes (256 KiB) is the largest serialized log sent unshortened; subclasses may
		// override it.
		return 262144;
	}

	/**
	 * Returns false for a null or empty log without opening the target, though a pending rotation
	 * still runs first.
	 */
	public final boolean send(ZLMap log) throws IOException, LogException {
		if (!validate(log)) {
			return false;
		}
		openIfNeeded();
		byte[] data = log.toByteArray();
		// The comparison is strict, e.g. 262144 bytes passes as is and 262145 bytes is shortened.
		Tuple<Boolean, ZLMap> shortenedData = shortenIfNeeded(log, data.length);
		if (shortenedData.t1()) {
			log = shortenedData.t2();
			data = shortenedData.t2().toByteArray();
		}
		// Metrics count the log after shortening.
		markMetrics(log.serializedSize());
		return send0(data, log);
	}

	private void markMetrics(final long serializedSize) {
		this.logCounter.inc();
		this.logCountMeter.mark();
		this.logSizeMeter.mark(serializedSize);
	}

	/**
	 * One shorten count per oversized log; listeners receive the original log, not the shortened
	 * one.
	 */
	private void callShortenListeners(ZLMap log) {
		this.shortenCounter.inc();
		for (LogListenerInternal listener : shortenListeners) {
			listener.onShorten(idKey, log);
		}
	}

	/**
	 * Writes serialized log data into this target
	 * <p>
	 * This method is called by {link send(ZLMap)} after performing data serialization
	 *
	 * @param data serialized data in bytes
	 * @return true indicates data has been written successfully
	 * @throws IOException
	 */
	protected abstract boolean send0(byte[] data, ZLMap log) throws IOException, LogException;

	protected final boolean validate(ZLMap log) throws IOException {
		if (doRotate) {
			// doRotate is cleared only after rotate returns, so a failed rotation is tried again
			// on the next send.
			rotate();
			doRotate = false;
		}
		return !((log == null) || (log.size() == 0));
	}

	private Tuple<Boolean, ZLMap> shortenIfNeeded(ZLMap log, long dataSize) {
		if (dataSize > getMaxSizeSupported()) {
			ZLMap shortenedLog = Util.shorten(log, getMaxSizeSupported());
			callShortenListeners(log);
			return new Tuple<>(true, shortenedLog);
		}
		return new Tuple<>(false, log);
	}

	/**
	 * Rotates this target and all the associated resources are freed
	 *
	 * @throws IOException
	 */
	public final void rotate() throws IOException {
		LOGGER.log(Level.FINE, "Rotating {0}", this);
		// Flush first so buffered data reaches the old resource before rotate0 frees it. If either
		// step throws, isOpen stays true.
		flush();
		rotate0();
		isOpen = false;
	}

	protected final void cancelRotationTrigger() {
		if (rotationTriggerFuture != null) {
			// false lets an already-running trigger finish instead of interrupting it.
			rotationTriggerFuture.cancel(false);
			rotationTriggerFuture = null;
		}
	}

	protected final void scheduleForDelayedClosing() {
		AgentScheduleManager.schedule(() -> {
			try {
				// An IOException from rotate is logged so that the trigger is still cancelled.
				rotate();
			} catch (IOException ex) {
				LOGGER.log(Level.WARNING, "Delayed closing rotation failed for " + Target.this, ex);
			}
			cancelRotationTrigger();
		}, SCHEDUE_TIME_FORDELAY_CLOSING_IN_MILLIS, TimeUnit.MILLISECONDS);
	}

	/**
	 * Rotates this target
	 * <p>
	 * This method is called by {link #rotate()} after performing some {link @flush()} operation.
	 *
	 * @return true indicates target has been rotated successfully
	 * @throws IOException
	 */
	protected abstract boolean rotate0() throws IOException;

	/**
	 * Returns time in seconds after which a retry logic will be scheduled over this target to repeat the failed (at first attempt) target configuration process.
	 *
	 * @return returns a positive integer.
	 */
	public int retryTimeInSec() {
		return 60;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "{" + "id=" + id + ", idKey=" + idKey + '}';
	}

	@Override
	protected boolean processNotification() {
		return false;
	}

	public void markTargetSwitchMetrics() {
		targetSwitchCounter.inc();
	}

    /**
     * Metrics are only marked for automatic removal here; any exception is logged and swallowed.
     */
    public void removeAgentMertricsFromRegistry() {
        try {
            this.logCountMeter.setAutoRemoveOnNoCounts(true);
            this.logSizeMeter.setAutoRemoveOnNoCounts(true);
            this.logCounter.setAutoRemoveOnNoCounts(true);
            this.shortenCounter.setAutoRemoveOnNoCounts(true);
            this.targetSwitchCounter.setAutoRemoveOnNoCounts(true);
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Exception while removing metrics from registry", e);
        }
    }
}
