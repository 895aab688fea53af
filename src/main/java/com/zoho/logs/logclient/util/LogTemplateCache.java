/*
 * Parses log message templates into one descriptor per placeholder and caches them by call site.
 * Two loading caches share one loader class: one stores the result as a JSON string, the other as
 * a ZLList of ZLMap. initializeCache must run before either getter, since both caches start out
 * null. On a miss, the key's template is parsed with the globally configured formatter. Because
 * keys compare by class name and line only, the first template seen for a call site decides the
 * cached entry.
 */
package com.zoho.logs.logclient.util;

import com.zoho.logs.common.format.LogFormatTypes;
import com.zoho.logs.common.jsonorg.JSONArray;
import com.zoho.logs.common.jsonorg.JSONObject;
import com.zoho.logs.common.util.CacheManager;
import com.zoho.logs.logclient.LogClientUtil;
import com.zoho.logs.logclient.v2.json.ZLList;
import com.zoho.logs.logclient.v2.json.ZLMap;
import com.zoho.logs.manager.agent.AgentConf;
import com.zoho.logs.shaded.com.google.common.cache.CacheLoader;
import com.zoho.logs.shaded.com.google.common.cache.LoadingCache;
import com.zoho.logs.shaded.org.apache.commons.text.ExtendedMessageFormat;

import java.text.Format;

public class LogTemplateCache {

	public static LoadingCache<ClassNameLineNoWrapper, Object> logTemplateCache = null;
	public static LoadingCache<ClassNameLineNoWrapper, Object> logTemplateCacheZLList = null;
	private static final int MAX_POOL_SIZE = 32;
	private static final int MAX_LOG_TEMPLATE_CACHE_SIZE = 6000;

	public static void initializeCache() {
		logTemplateCache = CacheManager.createCache(CacheManager.formName(LogTemplateCache.class, "Logs", "Template"), MAX_LOG_TEMPLATE_CACHE_SIZE, MAX_POOL_SIZE,
				new LogTemplateCacheLoader(false));
		logTemplateCacheZLList = CacheManager.createCache(CacheManager.formName(LogTemplateCache.class, "LogsZLMap", "Template"), MAX_LOG_TEMPLATE_CACHE_SIZE, MAX_POOL_SIZE,
				new LogTemplateCacheLoader(true));
	}

	/**
	 * getClassId
	 * 
	 * @param className
	 * @param lineNo
	 * @param template
	 * @return JSONArray
	 * @throws Exception
	 */
	public static JSONArray getClassId(String className, long lineNo, String template) throws Exception {
		// The cached value is a string, so each call parses it into a new JSONArray.
		return new JSONArray((String) logTemplateCache.get(new ClassNameLineNoWrapper(className, lineNo, template)));
	}

	/**
	 * getClassIdASZLList
	 * 
	 * @param className
	 * @param lineNo
	 * @param template
	 * @return ZLList
	 * @throws Exception
	 */
	public static ZLList<ZLMap> getClassIdASZLList(String className, long lineNo, String template) throws Exception {
		return new ZLList<ZLMap>((ZLList<ZLMap>) logTemplateCacheZLList.get(new ClassNameLineNoWrapper(className, lineNo, template)));
	}

	/**
	 * Returns int value for the format.
	 * 
	 * @param fmt
	 * @return int
	 */
	private static int getFormat(Format fmt) {
		if (fmt == null) {
			return 0;
		}
		if (fmt instanceof LogFormatTypes.EncryptFormat) {
			return 1;
		} else if (fmt instanceof LogFormatTypes.ObfuscateFormat) {
			return 2;
		} else if (fmt instanceof LogFormatTypes.HashFormat) {
			return 3;
		}
		return 0;

	}

	/**
	 * LogTemplateCacheLoader
	 */
	private static class LogTemplateCacheLoader extends CacheLoader<ClassNameLineNoWrapper, Object> {

		private boolean isList;

		public LogTemplateCacheLoader(boolean isList) {
			this.isList = isList;
		}

		@Override
		public Object load(ClassNameLineNoWrapper classDetail) throws Exception {
			// Both branches follow the same steps and differ only in the container they fill and
			// return.
			if (isList) {
				ZLList<ZLMap> result = new ZLList<ZLMap>(ZLMap.class);
				ExtendedMessageFormat logFormat = LogClientUtil.getLogRecordFormatter(AgentConf.globalConf.getFormatter());
				logFormat.applyPattern(classDetail.getTemplate());
				// getFormats yields one entry per placeholder in pattern order, null where the
				// placeholder has no format type. For a template with two placeholders where only
				// the second uses a hash format, the result is [{value:""},{format:3,value:""}].
				Format[] fmts = logFormat.getFormats();
				// Clearing the template here works because the pattern has already been applied
				// and the template is not part of the key's identity.
				classDetail.setTemplateNull();
				for (int i = 0; i < fmts.length; i++) {
					ZLMap zlMap = new ZLMap();
					if (fmts[i] != null) {
						zlMap.put("format", Integer.valueOf(LogTemplateCache.getFormat(fmts[i])));
					}
					zlMap.put("value", "");
					result.add(zlMap);
				}
				return result;

			}
			JSONArray result = new JSONArray();
			ExtendedMessageFormat logFormat = LogClientUtil.getLogRecordFormatter(AgentConf.globalConf.getFormatter());
			logFormat.applyPattern(classDetail.getTemplate());
			Format[] fmts = logFormat.getFormats();
			classDetail.setTemplateNull();
			for (int i = 0; i < fmts.length; i++) {
				JSONObject json = new JSONObject();
				if (fmts[i] != null) {
					json.put("format", LogTemplateCache.getFormat(fmts[i]));
				}
				json.put("value", "");
				result.put(json);
			}
			// Stored as text; getClassId turns it back into a JSONArray on each lookup.
			return result.toString();
		}

	}
}
