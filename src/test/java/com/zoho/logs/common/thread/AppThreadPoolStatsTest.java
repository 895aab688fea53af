package com.zoho.logs.common.thread;

import com.zoho.logs.common.jsonorg.JSONArray;
import com.zoho.logs.common.jsonorg.JSONObject;
import com.zoho.logs.logclient.v2.json.ZLMap;
import org.junit.jupiter.api.Test;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class AppThreadPoolStatsTest {

    @Test
    void scheduledPoolNamesItsDaemonThreadsAndShowsInTheStats() throws Exception {
        ScheduledThreadPoolExecutor pool = new AppScheduledThreadPoolExecutor("test-scheduled", 2, ThreadUtil.getThreadPoolFactory("test-scheduled", true));
        try {
            Thread thread = pool.schedule(Thread::currentThread, 1, TimeUnit.MILLISECONDS).get(5, TimeUnit.SECONDS);
            assertEquals("test-scheduled-0", thread.getName());
            assertTrue(thread.isDaemon());
            JSONArray stats = AppThreadPoolStats.getStats();
            JSONObject entry = null;
            for (int i = 0; i < stats.length(); i++) {
                if ("test-scheduled".equals(stats.getJSONObject(i).getString("NAME"))) {
                    entry = stats.getJSONObject(i);
                }
            }
            assertEquals(2, entry.getInt("CORE_SIZE"));
            assertTrue(entry.getBoolean("IS_SCHEDULED_THREADPOOL_EXECUTOR"));
            ZLMap pools = AppThreadPoolStats.getExecutorStatsZLMap();
            assertEquals(2, pools.getMap("test-scheduled").get("CORE_SIZE"));
        } finally {
            pool.shutdownNow();
        }
    }
}
