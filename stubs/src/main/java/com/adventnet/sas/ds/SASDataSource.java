// Stand-in for the platform's data source, which no registry serves; ProfilingUtil reads its private
// field dsPlugIn by reflection.
package com.adventnet.sas.ds;

import com.zoho.cp.ClusterDSPlugin;

public class SASDataSource {

	private ClusterDSPlugin dsPlugIn;
}
