// Stands in for the maker's in-house framework (not shipped with the app): another name of the
// app's database handle (DatabaseManager).
package com.obdera.frame.db;

/** The same database as DatabaseManager. */
public class DBManager {

	public static DatabaseManager getInstance() {
		return DatabaseManager.getInstance();
	}
}
