/*
 * Applies per-field changes to a log message. transform runs an optional value function on the old
 * value, then passes the result to the subclass's putNewValue, which removes, adds, renames or
 * derives fields. Most subclasses are built through static factories that pass DUMMY_FUNCTION, so
 * putNewValue gets the old value unchanged. The real work is then done by a function each subclass
 * stores and applies to other fields it reads from the message. Failures inside transform are
 * logged, and the message is returned as it stood at that point.
 */
package com.zoho.logs.common.format.transformations;

import com.zoho.logs.common.date.DateFormat;
import com.zoho.logs.common.format.LogMessageFormat;
import com.zoho.logs.common.format.message.Message;
import com.zoho.logs.common.jsonorg.JSONArray;
import com.zoho.logs.common.jsonorg.JSONObject;
import com.zoho.logs.common.util.function.TriFunction;
import com.zoho.logs.logclient.util.logging.LoggerUtil;

import java.util.Date;
import java.util.TimeZone;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class TransformationFunction<U> {

	private final static Logger LOGGER = Logger.getLogger(TransformationFunction.class.getName());

	/**
	 * transform calls this with the key and the value, which may have been transformed; each
	 * subclass decides whether to use the value, ignore it or remove the key.
	 */
	abstract public void putNewValue(String key, Message message, U oldValue);

	/**
	 * Source field names that a subclass reports. The single-source, two-field and three-field
	 * derivations return the keys they read; the others return an empty array.
	 */
	abstract public String[] getDefaultFields();

	/**
	 * Identity function used as a marker. transform compares against this exact instance and skips
	 * calling it.
	 */
	public static final Function<Object, Object> DUMMY_FUNCTION = (key) -> {
		return key;
	};
	public static final String[] EMPTY_STRING_ARRAY = new String[0];

	private final Function<Object, U> transformationFunction;

	protected TransformationFunction(Function<Object, U> transformationFunction) {
		this.transformationFunction = transformationFunction;
	}

	public static void main(String[] args) throws Exception {
	}

	Message transform(Message message, U oldValue, String key) {

		// Any exception from the function or from putNewValue is logged at INFO, and the message
		// is still returned; changes made before the failure stay.
		try {
			U transformedValue = null;
			// A null function counts the same as the marker, so the old value passes through
			// unchanged.
			if (transformationFunction != null && !transformationFunction.equals(DUMMY_FUNCTION)) {
				transformedValue = transformationFunction.apply(oldValue);
			} else {
				transformedValue = oldValue;
			}

			putNewValue(key, message, transformedValue);
		} catch (Exception e) {
			LOGGER.log(Level.INFO, "Exception while formatting data in transformationfunction for key " + key, e);
		}

		return message;
	}

	public static class RemoveTransformationFunction<U> extends TransformationFunction<U> {

		protected RemoveTransformationFunction(Function<Object, U> transformationFunction) {
			super(transformationFunction);
		}

		public static RemoveTransformationFunction getNewTransformationFunction(Function<Object, Object> transformationFunction) {
			return new RemoveTransformationFunction(transformationFunction);
		}

		@Override
		public String[] getDefaultFields() {
			return EMPTY_STRING_ARRAY;
		}

		@Override
		public void putNewValue(String key, Message message, U oldValue) {
			// Removes the key whatever the value is.
			message.remove(key);
		}

	}

	public static class AdditionTransformationFunction<U> extends TransformationFunction<U> {

		protected AdditionTransformationFunction(Function<Object, U> transformationFunction) {
			super(transformationFunction);
		}
		
		public static AdditionTransformationFunction getNewTransformationFunction(Function<Object, Object> transformationFunction) {
			return new AdditionTransformationFunction(transformationFunction);
		}

		@Override
		public String[] getDefaultFields() {
			return EMPTY_STRING_ARRAY;
		}

		@Override
		public void putNewValue(String key, Message message, U oldValue) {
			// A null value leaves any existing entry in place rather than clearing it.
			message.putIfNotNull(key, oldValue);
		}

	}

	public static class ReplacingTransformationFunction<U> extends TransformationFunction<U> {

		protected ReplacingTransformationFunction(Function<Object, U> transformationFunction) {
			super(transformationFunction);
		}
		
		public static ReplacingTransformationFunction getNewTransformationFunction(Function<Object, Object> transformationFunction) {
			return new ReplacingTransformationFunction(transformationFunction);
		}

		@Override
		public String[] getDefaultFields() {
			return EMPTY_STRING_ARRAY;
		}

		@Override
		public void putNewValue(String key, Message message, U oldValue) {
			// Same as the addition variant: a non-null value overwrites the key, and null changes
			// nothing.
			message.putIfNotNull(key, oldValue);
		}

	}

	public static class ModifyAndAddTransformationFunction<U> extends TransformationFunction<U> {

		private BiFunction<Object, Object, Object> biFunction;
		private String oldKey;
		private Integer oldKeySize;
		private Function<Object, Object> function;
		/**
		 * When true, the one-argument function is used. The group-size constructor sets it to
		 * false so that biFunction is used instead.
		 */
		boolean isDefault = true;

		protected ModifyAndAddTransformationFunction(Function<Object, U> transformationFunction, String oldFieldName,
				Function<Object, Object> function) {
			super(transformationFunction);
			this.function = function;
			oldKey = oldFieldName;
		}

		protected ModifyAndAddTransformationFunction(Function<Object, U> transformationFunction, String oldFieldName,
				Integer maxGroupSize, BiFunction<Object, Object, Object> function) {
			super(transformationFunction);
			this.biFunction = function;
			oldKey = oldFieldName;
			oldKeySize = maxGroupSize;
			isDefault = false;
		}

		public static ModifyAndAddTransformationFunction getNewTransformationFunction(String oldFieldName,
				Function<Object, Object> function) {
			return new ModifyAndAddTransformationFunction(DUMMY_FUNCTION, oldFieldName, function);
		}

		public static ModifyAndAddTransformationFunction getNewTransformationFunction(String oldFieldName,
				Integer maxGroupBySize, BiFunction<Object, Integer, Object> function) {
			return new ModifyAndAddTransformationFunction(DUMMY_FUNCTION, oldFieldName, maxGroupBySize, function);
		}

		@Override
		public String[] getDefaultFields() {
			return new String[] { oldKey };
		}

		@Override
		public void putNewValue(String key, Message message, U newValue) {
			// The value argument is ignored. The new field is computed from oldKey's value and
			// written under key only when oldKey exists and the result is non-null.
			if (isDefault) {
				if (message.has(oldKey)) {
					message.putIfNotNull(key, function.apply(message.get(oldKey)));
				}
			} else {
				if (message.has(oldKey)) {
					// With oldKeySize 5, for example, the function receives the source value and
					// 5.
					message.putIfNotNull(key, biFunction.apply(message.get(oldKey), oldKeySize));
				}
			}
		}
	}

	public static class ModifyThreeFieldsAndAddTransformation<U> extends TransformationFunction<U> {

		private String key1;
		private String key2;
		private String key3;
		private TriFunction<Object, Object, Object, Object> function;

		protected ModifyThreeFieldsAndAddTransformation(Function<Object, U> transformationFunction, String key1,
				String key2, String key3, TriFunction<Object, Object, Object, Object> function) {
			super(transformationFunction);
			this.key1 = key1;
			this.key2 = key2;
			this.key3 = key3;
			this.function = function;
		}

		public static ModifyThreeFieldsAndAddTransformation getNewTransformationFunction(String key1, String key2,
				String key3, TriFunction<Object, Object, Object, Object> function) {
			return new ModifyThreeFieldsAndAddTransformation(DUMMY_FUNCTION, key1, key2, key3, function);
		}

		@Override
		public String[] getDefaultFields() {
			return new String[] { key1, key2, key3 };
		}

		@Override
		public void putNewValue(String key, Message message, U value) {

			try {
				// Computes only when all three sources are present, so a missing one leaves the
				// message unchanged. A failure in the function is logged here and so never reaches
				// transform.
				if (message.has(key1) && message.has(key2) && message.has(key3)) {
					message.putIfNotNull(key,
							function.apply(message.get(key1), message.get(key2), message.get(key3)));
				}
			} catch (Exception e) {
				LOGGER.log(Level.INFO, "Exception while adding :" + key + " from " + key1 + ", " + key2 + " and "
						+ key3 + "due to", e);
			}
		}
	}

	public static class ModifyTwoFieldsAndAddTransformation<U> extends TransformationFunction<U> {

		private String key1;
		private String key2;
		private BiFunction<Object, Object, Object> function;

		protected ModifyTwoFieldsAndAddTransformation(Function<Object, U> transformationFunction, String key1,
				String key2, BiFunction<Object, Object, Object> function) {
			super(transformationFunction);
			this.key1 = key1;
			this.key2 = key2;
			this.function = function;
		}

		public static ModifyTwoFieldsAndAddTransformation getNewTransformationFunction(String key1, String key2,
				BiFunction<Object, Object, Object> function) {
			return new ModifyTwoFieldsAndAddTransformation(DUMMY_FUNCTION, key1, key2, function);
		}

		@Override
		public String[] getDefaultFields() {
			return new String[] { key1, key2 };
		}

		@Override
		public void putNewValue(String key, Message message, U value) {

			try {
				// Both sources must be present; a failure is logged here in the same way.
				if (message.has(key1) && message.has(key2)) {
					message.putIfNotNull(key, function.apply(message.get(key1), message.get(key2)));
				}
			} catch (Exception e) {
				LOGGER.log(Level.INFO,
						"Exception while adding :" + key + " from " + key1 + " and " + key2 + "due to", e);
			}

		}
	}

	public static class ModifyWithMetaAndAddTransformationFunction<U> extends TransformationFunction<U> {
		private String oldKey;
		private BiFunction<Object, Object, Object> function;
		private String meta;

		protected ModifyWithMetaAndAddTransformationFunction(Function<Object, U> transformationFunction,
				String oldFieldName, String meta, BiFunction<Object, Object, Object> function) {
			super(transformationFunction);
			this.function = function;
			oldKey = oldFieldName;
			this.meta = meta;
		}

		public static ModifyWithMetaAndAddTransformationFunction getNewTransformationFunction(String oldFieldName,
				String meta, BiFunction<Object, Object, Object> function) {
			return new ModifyWithMetaAndAddTransformationFunction(DUMMY_FUNCTION, oldFieldName, meta, function);
		}

		@Override
		public String[] getDefaultFields() {
			return new String[] { oldKey };
		}

		@Override
		public void putNewValue(String key, Message message, U newValue) {
			if (message.has(oldKey)) {
				// The fixed meta string is passed first and the source value second.
				message.putIfNotNull(key, function.apply(meta, message.get(oldKey)));
			}
		}
	}

	public static class RenameTransofrmationFunction<U> extends TransformationFunction<U> {

		private String newkey = null;

		protected RenameTransofrmationFunction(Function<Object, U> transformationFunction, String newKey) {
			super(transformationFunction);
			this.newkey = newKey;
		}

		public static RenameTransofrmationFunction getNewTransformationFunction(String newKey) {
			return new RenameTransofrmationFunction(DUMMY_FUNCTION, newKey);
		}

		@Override
		public String[] getDefaultFields() {
			return EMPTY_STRING_ARRAY;
		}

		@Override
		public void putNewValue(String key, Message message, U oldValue) {
			// The value is written under the new key before the old key is removed. It may be
			// null, because put is used rather than putIfNotNull.
			message.put(this.newkey, oldValue);
			message.remove(key);
		}

	}

	public static class AddTimeFieldInformation<U> extends TransformationFunction<U> {

		private TimeZone timeZone;
		private String oldFieldName;

		protected AddTimeFieldInformation(Function<Object, U> transformationFunction, TimeZone timeZone,
				String oldFieldName) {
			super(transformationFunction);
			// A null zone falls back to the JVM default zone at construction.
			this.timeZone = (timeZone == null) ? TimeZone.getDefault() : timeZone;
			this.oldFieldName = oldFieldName;
		}

		public static AddTimeFieldInformation getNewTransformationFunction(TimeZone timeZone, String oldFieldName) {
			return new AddTimeFieldInformation(DUMMY_FUNCTION, timeZone, oldFieldName);
		}

		@Override
		public String[] getDefaultFields() {
			return EMPTY_STRING_ARRAY;
		}

		@Override
		public void putNewValue(String key, Message message, U oldValue) {

			if (!message.has(oldFieldName)) {
				return;
			}

			// The source field is read as a count of epoch milliseconds.
			Long timeMillis = TransformationUtility.getNumericLongValue(message.get(oldFieldName));

			JSONObject timeJson = new JSONObject();
			timeJson.put("_type", "time");

			if (timeZone == null) {
				timeZone = TimeZone.getDefault();
			}
			// _date and _time come from the format calls that take no zone, while the _requested_
			// pair is formatted in the configured zone.
			String date = DateFormat.dd_hyphen_MM_hyphen_yyyy.format(timeMillis.longValue());
			String time = DateFormat.HH_colon_mm_colon_ss_colon_SSS.format(timeMillis.longValue());
			String requested_date = DateFormat.dd_hyphen_MM_hyphen_yyyy.format(timeMillis.longValue(), timeZone);
			String requested_time = DateFormat.HH_colon_mm_colon_ss_colon_SSS.format(timeMillis.longValue(), timeZone);
			timeJson.put("_date", date);
			timeJson.put("_time", time);
			timeJson.put("_requested_date", requested_date);
			timeJson.put("_requested_time", requested_time);
			// Daylight time is checked at the record's own instant, so the same zone can show its
			// standard or its summer short name depending on the timestamp.
			timeJson.put("_timezone", TimeZone.getDefault().getDisplayName(
					TimeZone.getDefault().inDaylightTime(new Date(timeMillis.longValue())), TimeZone.SHORT));
			timeJson.put("_requested_timezone",
					timeZone.getDisplayName(timeZone.inDaylightTime(new Date(timeMillis.longValue())), TimeZone.SHORT));
			// The new object replaces any value under key, and that old value is never read.
			message.put(key, timeJson);
		}

	}

	public static class NewMergeMessageTransformationFunction<U> extends TransformationFunction<U> {

		/**
		 * Selects the second LogMessageFormat constructor argument: 1 when true, 0 when false.
		 */
		boolean isIndexing;

		protected NewMergeMessageTransformationFunction(Function<Object, U> transformationFunction,
				boolean isIndexing) {
			super(transformationFunction);
			this.isIndexing = isIndexing;
		}
		
		public static NewMergeMessageTransformationFunction getNewTransformationFunction(boolean isIndexing) {
			return new NewMergeMessageTransformationFunction(DUMMY_FUNCTION, isIndexing);
		}

		@Override
		public String[] getDefaultFields() {
			return new String[] { "message_params" };
		}

		@Override
		public void putNewValue(String key, Message message, U value) {

			// A null message pattern leaves the message untouched, message_params included.
			if (value == null) {
				return;
			}

			// The value must be a String; anything else throws ClassCastException, which transform
			// logs.
			String messageInString = (String) value;

			// Without params, or with params that cannot be parsed, the pattern is stored as it is
			// and message_params stays in the message.
			if (!message.has("message_params")) {
				message.put(key, messageInString);
				return;
			}

			Object[] params = null;
			JSONArray messageParams = getMessageParams(message.get("message_params"));
			if (messageParams == null) {
				message.put(key, messageInString);
				return;
			}

			// Entries go into the slot their index names, so
			// [{index:1,value:"x"},{index:0,value:5}] gives [5, "x"].
			params = new Object[messageParams.length()];
			for (int i = 0; i < messageParams.length(); i++) {
				JSONObject messageParam = messageParams.getJSONObject(i);
				// An entry without an index is skipped, and its slot stays null. An index at or
				// past the array length throws before the try below, so transform logs it and
				// message_params is kept.
				if (!messageParam.has("index")) {
					continue;
				}
				if (!messageParam.has("value")) {
					params[messageParam.getInt("index")] = null;
					continue;
				}
				params[messageParam.getInt("index")] = messageParam.get("value");
			}
			
			String result = null;
			try {
				LogMessageFormat lmf = new LogMessageFormat(messageInString, isIndexing ? (short) 1 : (short) 0);
				result = lmf.format(params);
			} catch (Exception e) {

				// Each known formatting failure falls back to the raw pattern. The unterminated
				// case logs through LoggerUtil.logPerMinute at WARNING and adds the details at
				// FINE.
				if (e instanceof IllegalArgumentException
						&& e.getMessage().contains("Cannot format given Object as a Number")) {
					LOGGER.log(Level.INFO,
							"Exception while substituting param values for message - {0} and message params - {1} as value is not a number {2}",
							new Object[] { messageInString, messageParams, e.getMessage() });
					result = messageInString;
				} else if (e instanceof IllegalArgumentException && e.getMessage().contains("Unterminated")) {
					LoggerUtil.logPerMinute(LOGGER, Level.WARNING, "Log Message Conrains non valid characters",
							"INVALID MESSAGE FORMAT");
					LOGGER.log(Level.FINE,
							"Exception while substituting param values for message - {0} and message params - {1}",
							new Object[] { messageInString, messageParams });
					result = messageInString;
				} else {
					LOGGER.log(Level.INFO,
							"Exception while substituting param values for message - " + messageInString
									+ " and message params - " + messageParams,
							e);
					result = messageInString;
				}
			} finally {
				// This finally block runs on every path through the formatting try, so
				// message_params is dropped and key receives either the formatted text or the raw
				// pattern.
				message.remove("message_params");
				message.put(key, result);
			}
		}

		/**
		 * A JSONArray is used as it is. Anything else is cast to String and parsed, and a
		 * non-string value or text that is not a JSON array gives null.
		 */
		private JSONArray getMessageParams(Object object) {
			if (object instanceof JSONArray) {
				return (JSONArray) object;
			}

			try {
				return new JSONArray((String) object);
			} catch (Exception e) {
				return null;
			}

		}
	}

}
