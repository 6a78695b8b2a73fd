/*
 * Creates JDBC connections for BIRT's ODA JDBC layer and unlocks any that implement
 * ExtEmbeddedConnection with a key computed at runtime. The string-based getConnection loads the
 * driver class, strips one property, tries the driver registered for the URL and then
 * DriverManager, and unlocks the result. The class-based overload instantiates the driver
 * directly. Both unlock through unlockConnection by a direct cast. enable does the same unlock by
 * reflection, using the ExtEmbeddedConnection class loaded by the connection's own class loader,
 * and caches that class and its method across calls.
 */
package com.obvivio.data.oda.jdbc.drivers;

import com.ddtek.jdbc.extensions.ExtEmbeddedConnection;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.birt.report.data.oda.jdbc.IConnectionFactory;

public class AcDriverConnectionFactory implements IConnectionFactory {

	private static final String className = AcDriverConnectionFactory.class.getName();
	private static final Logger logger = Logger.getLogger(className);
	private static final String DD_EXT_NAME = "com.ddtek.jdbc.extensions.ExtEmbeddedConnection";

	/**
	 * Cached by enable across calls: the ExtEmbeddedConnection class from the last connection's
	 * loader and its unlock(String) method; m_uMethod is cleared whenever m_ddExt changes, so the
	 * method is looked up again on the new class.
	 */
	private Class m_ddExt;
	private Method m_uMethod;

	@Override
	public Connection getConnection(String driverClass, String url, Properties connectionProperties)
			throws SQLException {
		
		logger.entering(className, "getConnection", new Object[] {driverClass, url });

		try {
			// Failure to load the class is not fatal
			Class.forName (driverClass);
		} catch (ClassNotFoundException e) {
			logger.log(Level.WARNING, "Cannot load driverClass: " + driverClass, e);
		}

		// This mutates the caller's Properties: the key is dropped for every driver except the one
		// class compared in removeUnusedProperties.
		removeUnusedProperties(driverClass, connectionProperties);
		
		Connection c = null;

		try {
			// getDriver throws SQLException when no registered driver accepts the URL, and connect
			// returns null when the driver rejects it. Either outcome lets the fallback below run;
			// only SQL state 28000, an authorization failure, is rethrown at once.
			Driver driver = DriverManager.getDriver(url);
			
			// Try using the driver if one exists for the given url
			if (driver != null) {
				c = driver.connect(url, connectionProperties);
			}
		} catch (Exception ex) {
			// If authorization failure (SQL state 28000), rethrow
			if (ex instanceof SQLException && "28000".equals(((SQLException)ex).getSQLState())) {
				throw (SQLException)ex;
			}
		}

		// Try again using just the url
		if (c == null) {
			// Reached when no driver was found, connect returned null or the first attempt failed.
			// Errors here are logged and surface as SQLException, with non-SQL ones wrapped as the
			// cause.
			try {
				c = DriverManager.getConnection(url, connectionProperties);		
			} catch (Exception e) {
				logger.log(Level.WARNING, "Unable to connect to URL: " + url, e);

				if (e instanceof SQLException)
					throw (SQLException)e;
				else
					throw new SQLException(e);
			}
		}

		unlockConnection(c);

		logger.exiting(className, "getConnection");

		return c;
	}

	protected Connection getConnection (Class<?> driverClass, String url, Properties connectionProperties)
			throws SQLException {
		logger.entering(className, "getConnection", new Object[] {driverClass.getName(), url });

		try {
			// This bypasses DriverManager by creating a fresh driver instance. If the driver
			// rejects the URL, connect returns null, unlockConnection ignores it, and null is
			// returned.
			Connection conn = ((Driver)driverClass.newInstance()).connect(url, connectionProperties);
			unlockConnection(conn);
			return conn;
		} catch (InstantiationException e) {
			logger.logp(Level.SEVERE, className, "getConnection", "Unable to obtain a connection from the JDBC driver", e);
			// Reflection failures are rethrown as SQLException with the original as cause, and the
			// finally block logs the exit on every path.
			SQLException ex = new SQLException(e.getLocalizedMessage());
			ex.initCause (e);
			throw ex;
		} catch (IllegalAccessException e) {
			logger.logp(Level.SEVERE, className, "getConnection", "Unable to obtain a connection from the JDBC driver", e);		
			SQLException ex = new SQLException (e.getLocalizedMessage());
			ex.initCause (e);
			throw ex;
		} catch (SQLException e) {
			logger.logp(Level.SEVERE, className, "getConnection", "Unable to obtain a connection from the JDBC driver", e);
			throw e;
		} finally {
			logger.exiting(className, "getConnection");
		}
	}
	
    private final String ACTUATE_SALESFORCE_JDBC_CLASS = "com.obvivio.jdbc.sforce.SForceDriver";
    private final String ODA_RESOURCEIDENTIFIERS_KEY = "odaResourceIdentifiers";
    
    /**
     * Remove property from the connection properties which is only used by the Actuate sforce jdbc driver.
     */
    private void removeUnusedProperties(String driverClass, Properties props) {
    	// driverClass must be non-null. A matching class name keeps the property, any other
    	// removes it, and a missing key is a no-op.
    	if (!driverClass.equals(ACTUATE_SALESFORCE_JDBC_CLASS)) {
    		props.remove(ODA_RESOURCEIDENTIFIERS_KEY);
    	}
    }

    private static class Key {
        static final String keyValueA = "öőòóôȪȰ\uB652\uB655";
        static final String keyValueB = "öőòóôȪȰ\uB652\uB655";
        
        // The key is derived from the names of these public array fields, so they must keep their names
        public static final int[] 薴蕷蕏薸薯薈藆蕣薷薽蕭薻薵藷蘏蘄薜蘛藌蘜蕧藍蘑蘗 = { 0, 0xBCA, 0xFC6, 0x12B7, 0x8F8, 0x228, 0x1513, 0xB4E, 0x34F, 0x840, 0x131D, 0x164D, 0xCD0, 0xDB9, 0x11FE, 0xCA2, 0x1364, 0xA2, 0x3DF, 0x2C7, 0x460, 0x4CB, 0xAF0, 0xF33, 0x174B };
        public static final int[] 蚜虛蘭蚘蚁虎蚈蘻蚁號蘏虝虗蚙蚱蚦蘾蚽虮蚾蘉虯蚳蚹 = { 0, 0xDDD, 0x13B5, 0xD7D, 0x720, 0xA97, 0x15DB, 0x145E, 0xEFF, 0xD6, 0x10D8, 0x961, 0x15AD, 0x9B0, 0x165F, 0xFCA, 0x27C, 0x122D, 0x1653, 0x1371, 0x1F6, 0xFF2, 0xA73, 0x11DA, 0x1583 };

        private static String cachedKey;
    	private static String firstFieldName;
    	private static String secondFieldName;
    	
        /**
         * The key is computed once and kept in the static cachedKey, so later calls skip
         * reflection.
         */
        static String getkey() {
            if (cachedKey != null) {
                return cachedKey;
            }
            
            Field[] f = Key.class.getFields();
            // Look up the names of the public non-String fields
            boolean b = true;
            // getFields returns only public fields, so the package-private String constants are
            // never seen. The first non-String field becomes firstFieldName, and each later one
            // overwrites secondFieldName.
            for (int i = 0; i < f.length; i++) {
            	if (f[i].getType() != String.class) {
            		if (b) {
            			b = !b;
                        firstFieldName = f[i].getName();
            		} else {
                        secondFieldName = f[i].getName();
            		}
            	}
            }
            // The key has the length of the first name, and the second name must be at least as
            // long. Each char is half the absolute code difference at that position, truncated;
            // for example, codes 100 and 131 give (100-131)/2 = -15, which becomes 15.
            int l = firstFieldName.length();
            StringBuffer buf = new StringBuffer(l);
            buf.setLength(l);
            for (int i = 0; i < l; ++i) {
                final int c1 = firstFieldName.charAt(i);
                final int c2 = secondFieldName.charAt(i);
                int c = (c1 - c2) / 2;
                if (c < 0) {
                    c = -c;
                }
                buf.setCharAt(i, (char)c);
            }
            cachedKey = buf.toString();
            return cachedKey;
        }
    }
    
    private void unlockConnection (Connection c) throws SQLException {
        // This cast matches only when the connection's ExtEmbeddedConnection comes from the same
        // class loader as this class; enable covers other loaders through reflection.
        if (c instanceof ExtEmbeddedConnection) {
            ExtEmbeddedConnection ext = (ExtEmbeddedConnection)c;
            ext.unlock(Key.getkey());
        }
    }
    
    /**
     * Returns quietly when c is null, when c is not an instance of ExtEmbeddedConnection from its
     * own loader, or when no unlock(String) is found. Invocation failures become SQLException
     * carrying only the message.
     */
    public void enable(Connection c) throws SQLException {
		Class ddExt = findBaseDDExt(c);
        if (ddExt == null) { // inapplicable case
            return;
        }
        if (m_ddExt != ddExt) {
            m_ddExt = ddExt;
            m_uMethod = null;
        }
        
        m_uMethod = findUMethod(m_ddExt);
        if (m_uMethod == null) {
        	return;
        }
        
        try {
	        m_uMethod.invoke (c, Key.getkey());
        } catch (IllegalArgumentException ex) {
			logger.log(Level.WARNING, "Cannot invoke method: ", ex);
			throw new SQLException (ex.getLocalizedMessage());
        } catch (IllegalAccessException ex) {
			logger.log(Level.WARNING, "Cannot access method: ", ex);
			throw new SQLException (ex.getLocalizedMessage());
        } catch (InvocationTargetException ex) {
			logger.log(Level.WARNING, "Cannot invoke method: ", ex);
			throw new SQLException (ex.getLocalizedMessage());
		}
    }
    
    private Class findBaseDDExt(Connection c) {
		if (c == null) {
			return null;
		}

		// Fast path: reuse the cached class when c is an instance of it, skipping the class-loader
		// lookup.
		if (m_ddExt != null && m_ddExt.isInstance(c)) {
			return m_ddExt;
		}
		
		ClassLoader connClassLoader = c.getClass().getClassLoader();
		Class ddExt = null;
		
		try {
			// Loading by name through the connection's own class loader yields the interface the
			// connection actually implements, which may be a different Class object from the one
			// imported here.
			ddExt = connClassLoader.loadClass(DD_EXT_NAME);
		} catch (ClassNotFoundException ex) {
			logger.log(Level.WARNING, "Cannot find base class in connection class loader: " + DD_EXT_NAME, ex);
			return null;
		}
		
		return ddExt.isInstance(c) ? ddExt : null;
	}
	
	private Method findUMethod(Class clazz) {
		// The cached method always belongs to m_ddExt, because enable clears it whenever the class
		// changes.
		if (m_uMethod != null) {
			return m_uMethod;
		}
		
		Method uMethod = null;
		
		// getDeclaredMethod sees only methods declared directly on clazz, not inherited ones. A
		// failed lookup is logged and returns null, and enable then skips the unlock.
		try {
	        // unlock(String)
	        uMethod = clazz.getDeclaredMethod("unlock", new Class[] {String.class});
		} catch (SecurityException ex) {
			logger.log(Level.WARNING, "Cannot access method: ", ex);
			return null;
		} catch (NoSuchMethodException ex) {
			logger.log(Level.WARNING, "Cannot find method: ", ex);
			return null;
		}
		
		return uMethod;
	}
}
