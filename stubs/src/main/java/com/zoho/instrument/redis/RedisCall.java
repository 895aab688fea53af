// Stand-in for the instrumentation agent's Redis call record, which no registry serves.
package com.zoho.instrument.redis;

import com.zoho.instrument.Call;

public interface RedisCall extends Call {
}
