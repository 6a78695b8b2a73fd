package com.obvivio.data.oda.jdbc.drivers;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.util.Properties;

import org.eclipse.birt.core.framework.Platform;
import org.eclipse.birt.core.framework.PlatformConfig;
import org.eclipse.birt.report.data.oda.jdbc.JDBCDriverManager;

/**
 * Starts BIRT's platform and asks BIRT's JDBCDriverManager for a connection: args are the driver class and the URL.
 */
public class ConnectExample {

	public static void main(String[] args) throws Exception {
		Platform.startup(new PlatformConfig());
		// args[0] is the driver class and args[1] the URL; fewer than two arguments throws before
		// the platform is used.
		try (Connection c = JDBCDriverManager.getInstance().getConnection(args[0], args[1], new Properties(), null)) {
			DatabaseMetaData md = c.getMetaData();
			System.out.println(md.getDatabaseProductName() + " " + md.getURL());
		} finally {
			// Shutdown runs even when the connection fails.
			Platform.shutdown();
		}
	}
}
