package com.zoho.logs.manager;

/**
 * Settings shared by every LogManager of the process.
 */
public class LogManagerHelper {

	private static long statsFrequencyTime = 900 * 1000L;

	/**
	 * Period, in milliseconds, after which a LogManager logs its statistics.
	 */
	public static void setStatsFrequencyTime(long statsFrequencyTimeInMillis) {
		statsFrequencyTime = statsFrequencyTimeInMillis;
	}

	public static long getStatsFrequencyTime() {
		return statsFrequencyTime;
	}
}
