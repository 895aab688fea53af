// Stand-in for the connection pool's data source plugin, which no registry serves.
package com.zoho.cp;

public interface ClusterDSPlugin {

	int getInUseConnectionCount();

	int getMaxSize();

	int getAvailableConnectionCount();
}
