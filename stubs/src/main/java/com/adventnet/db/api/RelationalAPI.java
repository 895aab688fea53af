// Stand-in for the persistence layer's entry point, which no registry serves: no data source is
// configured.
package com.adventnet.db.api;

import javax.sql.DataSource;

public class RelationalAPI {

	private static final RelationalAPI INSTANCE = new RelationalAPI();

	public static RelationalAPI getInstance() {
		return INSTANCE;
	}

	public DataSource getDataSource() {
		return null;
	}
}
