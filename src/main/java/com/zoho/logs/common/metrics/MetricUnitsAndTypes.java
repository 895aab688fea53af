/*
 * Groups string constants and small enums that name metric columns, units, metric types, protocols
 * and meter time windows.
 */
package com.zoho.logs.common.metrics;

public class MetricUnitsAndTypes {
	
	public static final String COUNT_COLUMN = "COUNT";
	
	public static final String SIZE_COLUMN = "SIZE";
	
	public static final String USER_DEFINED_SIZE_COLUMN = "USER_DEFINED_SIZE";	
	
	public static final String JOINER_STR = "_";
	
	public enum Unit{
		COUNT(true, false),
		SIZE(false, true),
		/**
		 * Uses the no-argument constructor, so both isCount and isBytes stay false.
		 */
		DELAY();
		
		private boolean isCount = false;
		
		private boolean isBytes = false;
		
		private Unit() {}
		
		private Unit(boolean isCount, boolean isBytes) {
			this.isCount = isCount;
			this.isBytes = isBytes;
		}

		public boolean isCount() {
			return isCount;
		}

		public boolean isBytes() {
			return isBytes;
		}
		
	}
	
	public enum MetricType{
		TIMER ,COUNTER ,METER;
		
		public static String strip(String levelRemovedName) {
			// Cuts from the last "_" onward, e.g. "app_logs_COUNT" becomes "app_logs". A name
			// without "_" makes substring throw StringIndexOutOfBoundsException.
			return levelRemovedName.substring(0, levelRemovedName.lastIndexOf(MetricUnitsAndTypes.JOINER_STR));
		}
	}
	
	public enum PROTOCOL{
		
		TCP,UDP;
		
	}
	
	public enum MeterTime{
		ONE,FIVE,FIFTEEN,ALL
	}
	
}
