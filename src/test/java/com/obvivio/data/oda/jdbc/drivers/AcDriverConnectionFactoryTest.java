/*
 * Tests a JDBC connection factory against an in-memory Derby database and a fake driver, DDDriver,
 * registered with DriverManager. DDDriver keeps static state shared by all its connections: a
 * count of connect attempts and every key passed to unlock; reset clears both before each test.
 * The tests expect the factory to remove odaResourceIdentifiers from the caller's Properties
 * except when the SFORCE class name is given, to rethrow an SQLState 28000 failure after one
 * attempt, and to unlock DDDriver connections with the same key in getConnection and enable.
 */
package com.obvivio.data.oda.jdbc.drivers;

import static org.junit.Assert.*;

import com.ddtek.jdbc.extensions.ExtEmbeddedConnection;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Logger;

import org.eclipse.birt.core.framework.Platform;
import org.eclipse.birt.core.framework.PlatformConfig;
import org.eclipse.birt.report.data.oda.jdbc.JDBCDriverManager;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class AcDriverConnectionFactoryTest {

	private static final String SFORCE = "com.obvivio.jdbc.sforce.SForceDriver";
	private static final String DERBY_DRIVER = "org.apache.derby.iapi.jdbc.AutoloadedDriver";
	private static final String DERBY_URL = "jdbc:derby:memory:test;create=true";
	private static final String RESOURCE_IDENTIFIERS_KEY = "odaResourceIdentifiers";

	/**
	 * An anonymous subclass with no overrides, so each call runs the factory's own code.
	 */
	private final AcDriverConnectionFactory factory = new AcDriverConnectionFactory() {};

	/** Stands for a DataDirect branded driver: its connections record the keys handed to unlock. */
	public static class DDDriver implements Driver {
		/**
		 * Static so the count survives across proxied connections and is read by the tests; reset
		 * sets it back to zero.
		 */
		static int connects;
		static final List<String> keys = new ArrayList<>();

		@Override
		public Connection connect(String url, Properties info) throws SQLException {
			// Returning null for a URL the driver does not accept lets DriverManager try its other
			// registered drivers.
			if (!acceptsURL(url)) {
				return null;
			}
			// Counted before the refusal, so a refused attempt still adds one; the refusal test
			// expects exactly 1.
			connects++;
			if (url.endsWith("refused")) {
				// SQLState 28000 is the standard class for an invalid authorization.
				throw new SQLException("refused", "28000");
			}
			// The proxy implements both interfaces, so the connection can be handled as an
			// ExtEmbeddedConnection and its unlock calls are recorded.
			return (Connection)Proxy.newProxyInstance(getClass().getClassLoader(),
					new Class<?>[] {Connection.class, ExtEmbeddedConnection.class}, (p, m, a) -> {
						if (m.getName().equals("unlock")) {
							keys.add((String)a[0]);
						}
						// Every boolean method answers true, so unlock reports success and isValid
						// passes; all other methods return null.
						return m.getReturnType() == boolean.class ? true : null;
					});
		}

		@Override
		public boolean acceptsURL(String url) {
			return url.startsWith("jdbc:dd:");
		}

		@Override
		public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
			return new DriverPropertyInfo[0];
		}

		@Override
		public int getMajorVersion() {
			return 1;
		}

		@Override
		public int getMinorVersion() {
			return 0;
		}

		@Override
		public boolean jdbcCompliant() {
			return false;
		}

		@Override
		public Logger getParentLogger() {
			return null;
		}
	}

	@BeforeClass
	public static void registerDriver() throws SQLException {
		// Registered once per class; DriverManager keeps it for every test.
		DriverManager.registerDriver(new DDDriver());
	}

	@Before
	public void reset() {
		DDDriver.connects = 0;
		DDDriver.keys.clear();
	}

	private static Properties props() {
		Properties props = new Properties();
		props.setProperty(RESOURCE_IDENTIFIERS_KEY, "res");
		return props;
	}

	@Test
	public void connectsAndDropsResourceIdentifiersExceptForSForce() throws SQLException {
		Properties props = props();
		try (Connection c = factory.getConnection(DERBY_DRIVER, DERBY_URL, props)) {
			assertTrue(c.isValid(5));
		}
		assertFalse(props.containsKey(RESOURCE_IDENTIFIERS_KEY));

		props = props();
		// The SFORCE class name with a Derby URL keeps the key, while the Derby driver name above
		// drops it.
		factory.getConnection(SFORCE, DERBY_URL, props).close();
		assertTrue(props.containsKey(RESOURCE_IDENTIFIERS_KEY));
	}

	@Test(expected = SQLException.class)
	public void urlNoDriverAccepts() throws SQLException {
		// No registered driver accepts the jdbc:nobody prefix.
		factory.getConnection(DERBY_DRIVER, "jdbc:nobody:x", props());
	}

	@Test
	public void authorizationFailureIsRethrownAtOnce() {
		try {
			factory.getConnection(DDDriver.class.getName(), "jdbc:dd:refused", props());
			fail();
		} catch (SQLException e) {
			assertEquals("28000", e.getSQLState());
		}
		// One connect means the refused attempt was not retried.
		assertEquals(1, DDDriver.connects);
	}

	@Test
	public void unlocksDataDirectConnectionsAndEnableUsesTheSameKey() throws SQLException {
		Connection c = factory.getConnection(DDDriver.class.getName(), "jdbc:dd:x", props());
		assertEquals(1, DDDriver.keys.size());
		assertFalse(DDDriver.keys.get(0).isEmpty());

		factory.enable(c);
		assertEquals(2, DDDriver.keys.size());
		// enable must hand unlock the same key that getConnection used.
		assertEquals(DDDriver.keys.get(0), DDDriver.keys.get(1));
	}

	@Test
	public void enableLeavesOtherConnectionsAlone() throws SQLException {
		try (Connection c = DriverManager.getConnection(DERBY_URL)) {
			factory.enable(c);
		}
		// A null connection must not throw.
		factory.enable(null);
		assertTrue(DDDriver.keys.isEmpty());
	}

	@Test
	public void subclassConnectsThroughDriverClass() throws SQLException {
		factory.getConnection(DDDriver.class, "jdbc:dd:x", props());
		assertEquals(1, DDDriver.keys.size());
	}

	@Test(expected = SQLException.class)
	public void subclassDriverClassThatCannotBeInstantiated() throws SQLException {
		// Driver is an interface, so no instance can be made and an SQLException is expected.
		factory.getConnection(Driver.class, "jdbc:dd:x", props());
	}

	@Test
	public void birtHandsTheSForceDriverToTheFactory() throws Exception {
		// Started so JDBCDriverManager can be used; stopped in the finally block even if an
		// assertion fails.
		Platform.startup(new PlatformConfig());
		try {
			Properties props = props();
			try (Connection c = JDBCDriverManager.getInstance().getConnection(SFORCE, DERBY_URL, props, null);
					ResultSet rs = c.createStatement().executeQuery("VALUES 1")) {
				assertTrue(rs.next());
			}
			assertTrue(props.containsKey(RESOURCE_IDENTIFIERS_KEY));
		} finally {
			Platform.shutdown();
		}
	}
}
