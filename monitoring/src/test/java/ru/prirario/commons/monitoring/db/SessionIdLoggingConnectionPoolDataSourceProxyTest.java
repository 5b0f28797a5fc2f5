/*
 * Wraps Hikari and BoneCP pools in SessionIdLoggingConnectionPoolDataSourceProxy and checks,
 * through its MonitorableConnectionPool, that the busy, idle, total and maximum counts follow a
 * borrowed connection. One test gives Hikari a driver-backed source whose connections are dynamic
 * proxies posing as Oracle connections, to count how often the session id is read per borrow. A
 * plain DriverManagerDataSource must be refused. Connection settings come from the db.url, db.user
 * and db.password system properties.
 */
package ru.prirario.commons.monitoring.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.jolbox.bonecp.BoneCPDataSource;
import com.zaxxer.hikari.HikariDataSource;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;

import oracle.jdbc.OracleConnection;

import org.junit.Test;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

public class SessionIdLoggingConnectionPoolDataSourceProxyTest {

    /**
     * Also used by RbsDbMetricsServiceTest. The maximum size of 3 is the value checkPool later
     * expects, and the caller must close the returned pool.
     */
    static HikariDataSource hikari(String poolName) {
        HikariDataSource dataSource = new HikariDataSource();
        dataSource.setJdbcUrl(System.getProperty("db.url"));
        dataSource.setUsername(System.getProperty("db.user"));
        dataSource.setPassword(System.getProperty("db.password"));
        dataSource.setMaximumPoolSize(3);
        dataSource.setPoolName(poolName);
        return dataSource;
    }

    /**
     * The busy count is checked while the connection is open (1) and again after
     * try-with-resources returns it (0). Total and idle are only bounded from below, because the
     * pool may keep more connections open.
     */
    private static void checkPool(SessionIdLoggingConnectionPoolDataSourceProxy proxy, int maxPoolSize) throws Exception {
        try (Connection connection = proxy.getConnection();
             Statement statement = connection.createStatement();
             ResultSet rs = statement.executeQuery("SELECT 41 + 1")) {
            assertTrue(rs.next());
            assertEquals(42, rs.getInt(1));
            assertEquals(1, proxy.getMonitorableConnectionPool().getBusyConnections());
        }
        MonitorableConnectionPool pool = proxy.getMonitorableConnectionPool();
        assertEquals(0, pool.getBusyConnections());
        assertTrue(pool.getTotalConnections() >= 1);
        assertTrue(pool.getIdleConnections() >= 1);
        assertEquals(maxPoolSize, pool.getMaxPoolSize());
    }

    @Test
    public void hikariPool() throws Exception {
        try (HikariDataSource dataSource = hikari("hikari-test")) {
            SessionIdLoggingConnectionPoolDataSourceProxy proxy =
                    new SessionIdLoggingConnectionPoolDataSourceProxy(dataSource, "hikari-test");
            // Wrapping a Hikari pool is expected to install a metrics tracker factory on it.
            assertNotNull(dataSource.getMetricsTrackerFactory());
            assertEquals("hikari-test", proxy.getMonitorableConnectionPool().getPoolName());
            checkPool(proxy, 3);
            // getOriginalDataSource hands back the wrapped pool itself.
            assertEquals(dataSource, proxy.getOriginalDataSource());
        }
    }

    @Test
    public void readsOracleSessionIdOfThePoolConnection() throws Exception {
        AtomicInteger sessionIdReads = new AtomicInteger();
        DriverManagerDataSource oracleLike = new DriverManagerDataSource(System.getProperty("db.url"),
                System.getProperty("db.user"), System.getProperty("db.password")) {
            @Override
            protected Connection getConnectionFromDriver(Properties props) throws SQLException {
                Connection connection = super.getConnectionFromDriver(props);
                return (Connection) Proxy.newProxyInstance(getClass().getClassLoader(),
                        new Class[]{OracleConnection.class, OracleSession.class}, (proxy, method, args) -> {
                            if (method.getName().equals("getSessionId")) {
                                return sessionIdReads.incrementAndGet();
                            }
                            try {
                                // The method is looked up by name and parameter types on the real
                                // connection's class, because invoking an interface Method on an
                                // object that does not implement that interface would throw.
                                return connection.getClass().getMethod(method.getName(), method.getParameterTypes())
                                        .invoke(connection, args);
                            } catch (InvocationTargetException e) {
                                // Unwraps the reflection wrapper so callers see the driver's own
                                // exception.
                                throw e.getTargetException();
                            }
                        });
            }
        };
        try (HikariDataSource dataSource = new HikariDataSource()) {
            dataSource.setDataSource(oracleLike);
            dataSource.setPoolName("oracle-test");
            SessionIdLoggingConnectionPoolDataSourceProxy proxy =
                    new SessionIdLoggingConnectionPoolDataSourceProxy(dataSource, "oracle-test");
            // Borrowing and returning one connection must read the session id exactly once.
            proxy.getConnection().close();
            assertEquals(1, sessionIdReads.get());
        }
    }

    /**
     * Puts getSessionId on the proxy alongside OracleConnection, and the handler answers it from
     * the counter.
     */
    public interface OracleSession {
        int getSessionId();
    }

    @Test
    public void boneCpPool() throws Exception {
        BoneCPDataSource dataSource = new BoneCPDataSource();
        dataSource.setJdbcUrl(System.getProperty("db.url"));
        dataSource.setUsername(System.getProperty("db.user"));
        dataSource.setPassword(System.getProperty("db.password"));
        // One partition holding 1 to 2 connections makes 2 the maximum pool size that checkPool
        // expects.
        dataSource.setPartitionCount(1);
        dataSource.setMaxConnectionsPerPartition(2);
        dataSource.setMinConnectionsPerPartition(1);
        try {
            SessionIdLoggingConnectionPoolDataSourceProxy proxy =
                    new SessionIdLoggingConnectionPoolDataSourceProxy(dataSource, "bonecp-test");
            // Wrapping BoneCP is expected to register a connection hook in its config.
            assertNotNull(dataSource.getConfig().getConnectionHook());
            // Before any connection has been borrowed, the BoneCP total is reported as -1.
            assertEquals(-1, proxy.getMonitorableConnectionPool().getTotalConnections());
            checkPool(proxy, 2);
        } finally {
            dataSource.close();
        }
    }

    @Test
    public void refusesUnknownPool() {
        // A source that is neither Hikari nor BoneCP makes the constructor throw
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> new SessionIdLoggingConnectionPoolDataSourceProxy(
                new DriverManagerDataSource(System.getProperty("db.url")), "plain"));
    }
}
