/*
 * Compile-time stand-in for Progress DataDirect's ExtEmbeddedConnection, the interface that the
 * connections of its branded JDBC drivers implement. It is not packaged: at run time the driver's own
 * interface is used. Only the member this project calls is declared.
 */
package com.ddtek.jdbc.extensions;

import java.sql.SQLException;

public interface ExtEmbeddedConnection {

	/**
	 * Unlocks a connection of a branded driver; returns whether it was unlocked.
	 */
	boolean unlock(String key) throws SQLException;
}
