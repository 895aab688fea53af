/*
 * On each run, walks every writer executor of the LSMM writer delegator and every LogManager
 * inside it. For each LogManager it builds a metrics JSON with ServerUtil.getmetricJsonDetails and
 * writes its bytes through ServerUtil's metrics LogManager. getInstance returns one lazily created
 * shared instance.
 */
package com.zoho.logs.multimaster;

import com.zoho.logs.common.jsonorg.JSONObject;
import com.zoho.logs.manager.LogManager;
import com.zoho.logs.manager.executor.LogManagerWriterDelegator;
import com.zoho.logs.manager.executor.LogManagerWriterExecutor;
import com.zoho.logs.manager.util.ServerUtil;

import java.util.Iterator;
import java.util.Map;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MMLogMetricsTimerTask extends TimerTask {

	private static final Logger LOGGER = Logger.getLogger(MMLogMetricsTimerTask.class.getName());
	private static MMLogMetricsTimerTask mmLogMetrics = null;

	public static MMLogMetricsTimerTask getInstance() {
		LOGGER.log(Level.INFO,"logMetrics Initializing...");
		if (mmLogMetrics == null) {
			mmLogMetrics = new MMLogMetricsTimerTask();
		}
		return mmLogMetrics;
	}

	private static void logMetricStats() throws Exception {
		Map<String, LogManagerWriterExecutor> executorMap = LogManagerWriterDelegator
				.getLSMMWriterDelegatorInstance().getWriterExecutorList();
		LogManagerWriterExecutor writerExecutor = null;
		for (Map.Entry<String, LogManagerWriterExecutor> entry : executorMap.entrySet()) {
			writerExecutor = entry.getValue();
			Iterator<Map.Entry<String, LogManager>> itr = writerExecutor.getLogManagers();
			while (itr.hasNext()) {
				LogManager lm = itr.next().getValue();
				JSONObject jsonObject = ServerUtil.getmetricJsonDetails(lm,3); 
				ServerUtil.getMetricsLogManager().log(jsonObject.toByteArray());
			}
		}

	}

	@Override
	public void run() {
		// An exception ends this run's remaining logging but is caught here, so it does not escape
		// to the java.util.Timer thread and cancel later runs.
		try {
			logMetricStats();
		} catch (Exception e) {
			LOGGER.log(Level.INFO,"Exception while sending metrics {0}",e);
		}
	}
}
