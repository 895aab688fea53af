// Stand-in for the instrumentation agent's SQL call record, which no registry serves.
package com.zoho.instrument.sql;

import com.zoho.instrument.Call;

public interface SQLCall extends Call {
}
