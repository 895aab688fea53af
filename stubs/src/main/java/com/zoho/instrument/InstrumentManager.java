// Stand-in for the instrumentation agent's manager, which no registry serves: no agent runs, so no
// request is being instrumented.
package com.zoho.instrument;

public class InstrumentManager {

	public static Request getCurrentRequest() {
		return null;
	}
}
