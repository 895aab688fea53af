/*
 * Looks up TimeZone objects by id through a shared loading cache. It also returns the JVM default
 * zone, or a given zone, as a TimeZone or a ZoneId.
 */
package com.zoho.logs.common.date;

import com.zoho.logs.common.util.CacheManager;
import com.zoho.logs.shaded.com.google.common.cache.CacheLoader;
import com.zoho.logs.shaded.com.google.common.cache.LoadingCache;

import java.time.ZoneId;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class TimeZoneInfo
{
    /**
     * The cache hands the same TimeZone instance to every caller of an id.
     */
    private static LoadingCache<String, TimeZone> timeZoneCache = CacheManager.createCacheForSimpleKey(new CacheManager.CacheName(TimeZone.class, "TimeZone"), 500L, 2, 1L, TimeUnit.DAYS, new TimeZoneCacheLoader());

    public static TimeZone getTimeZone(String id) throws Exception
    {
        TimeZone tz = timeZoneCache.get(id);
        return tz;
    }

    /**
     * Read at every call, so a later TimeZone.setDefault is seen.
     */
    public static TimeZone getDefaultTimeZone()
    {
        return TimeZone.getDefault();
    }

    public static ZoneId getDefaultZoneId()
    {
        return getDefaultTimeZone().toZoneId();
    }

    public static TimeZone getTimeZoneOrDefault(TimeZone timeZone)
    {
        // Null means the current JVM default; a non-null zone is returned as given.
        return timeZone != null ? timeZone : getDefaultTimeZone();
    }

    public static ZoneId getZoneIdOrDefault(TimeZone timeZone)
    {
        return getTimeZoneOrDefault(timeZone).toZoneId();
    }

    private static class TimeZoneCacheLoader extends CacheLoader<String, TimeZone>
    {
        @Override
        public TimeZone load(String id)
        {
            // TimeZone.getTimeZone returns GMT for an id it does not recognise, so a misspelt id
            // is cached as GMT rather than failing.
            TimeZone timeZone = TimeZone.getTimeZone(id);
            return timeZone;
        }
    }
}
