// Stand-in for the instrumentation agent's remote call record, which no registry serves.
package com.zoho.instrument;

public interface Call {
}
