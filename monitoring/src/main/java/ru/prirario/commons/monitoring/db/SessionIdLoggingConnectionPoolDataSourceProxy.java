/*
 * Wraps a pool data source so that each connection handed out passes through a metrics proxy and a
 * jdbcdslog logging handler. For Oracle connections it also puts the database session id into the
 * SLF4J MDC until the connection is closed. The constructor builds the metrics proxy around the
 * original data source, creates a MonitorableConnectionPool adapter and gives it to the metrics
 * service, prepares an Oracle unwrapping function, and then sets the original as the parent
 * proxy's direct target. getConnection takes a connection from the metrics proxy and picks an
 * MDC-setting handler when an OracleConnection is reached, otherwise a plain logging handler.
 */
package ru.prirario.commons.monitoring.db;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Objects;
import java.util.function.Function;

import javax.sql.DataSource;

import oracle.jdbc.OracleConnection;

import org.apache.commons.lang.StringUtils;
import org.jdbcdslog.ConnectionLoggingHandler;
import org.jdbcdslog.ConnectionPoolDataSourceProxy;
import org.jdbcdslog.JdbcDsLogRuntimeException;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.jdbc.datasource.DataSourceUtils;

import ru.prirario.commons.monitoring.db.rbs.metrics.RbsDbMetricsService;
import ru.prirario.commons.monitoring.db.rbs.metrics.proxy.RbsDbMetricsDataSourceProxy;

@SuppressWarnings("WeakerAccess")
public class SessionIdLoggingConnectionPoolDataSourceProxy extends ConnectionPoolDataSourceProxy {

    static {
        // Set in a static block when the class loads, this becomes a JVM-wide system property, so
        // it concerns every Oracle driver connection in the process, not only this pool's.
        System.setProperty("oracle.jdbc.ReadTimeout", "3600000"); // 1 hour
    }

    private static final Logger logger = LoggerFactory.getLogger(SessionIdLoggingConnectionPoolDataSourceProxy.class);

    private final String poolName;
    private final RbsDbMetricsDataSourceProxy dataSourceProxy;
    private final MonitorableConnectionPool monitorableConnectionPool;
    private final RbsDbMetricsService rbsMetricsConnectionsService;
    /**
     * Assigned in the constructor in either the try or the catch branch; it returns null when no
     * OracleConnection can be reached.
     */
    private Function<Connection, OracleConnection> connectionUnwrapper;

    /**
     * Returns a session logging connection pool data source proxy object that wraps given dataSource.
     * Uses metrics service configured with dummy metrics.
     *
     * @param originalDataSource the original datasource object to be wrapped
     * @param poolName name of connection pool
     *
     * @throws JdbcDsLogRuntimeException
     */
    public SessionIdLoggingConnectionPoolDataSourceProxy(DataSource originalDataSource, String poolName)
            throws JdbcDsLogRuntimeException
    {
        this(originalDataSource, poolName, RbsDbMetricsService.configureWithDummyMetrics());
    }

    /**
     * Returns a session logging connection pool data source proxy object that wraps given dataSource.
     * Initializes connection pool specific metrics if it possible.
     *
     * @param originalDataSource
     * @param poolName
     * @param rbsDbMetricsService
     *
     * @throws JdbcDsLogRuntimeException
     */
    public SessionIdLoggingConnectionPoolDataSourceProxy(DataSource originalDataSource,
                                                         String poolName,
                                                         RbsDbMetricsService rbsDbMetricsService)
            throws JdbcDsLogRuntimeException
    {
        // Null for the pool name, the metrics service or the data source fails fast with a
        // NullPointerException that names the argument.
        this.poolName = Objects.requireNonNull(poolName, "poolName");
        rbsMetricsConnectionsService = Objects.requireNonNull(rbsDbMetricsService, "rbsMetricsConnectionPoolService");
        dataSourceProxy = new RbsDbMetricsDataSourceProxy(rbsMetricsConnectionsService.getMetrics(),
                Objects.requireNonNull(originalDataSource, "originalDataSource")
        );
        // The adapter is built from the original data source rather than the metrics proxy,
        // because the adapters expect the concrete pool class. It is then handed to the metrics
        // service.
        monitorableConnectionPool = MonitorableConnectionPoolFactory.create(originalDataSource, this.poolName);
        rbsDbMetricsService.setMonitorableConnectionPool(monitorableConnectionPool);

        try {
            // The lambda first strips Spring-level proxies with
            // DataSourceUtils.getTargetConnection, then lets the pool adapter unwrap the pool's
            // own proxy down to an OracleConnection, or null.
            connectionUnwrapper = c -> monitorableConnectionPool.unwrapConnection(DataSourceUtils.getTargetConnection(c), OracleConnection.class);
        }
        catch(IllegalArgumentException ex) {
            logger.warn("Can't create connection unwrapper. Oracle SID won't be logged", ex);
            // This fallback always yields null, so getInvocationHandler picks the plain logging
            // handler and no session id is logged.
            connectionUnwrapper = c -> null;
        }

        // Gives the parent a target, so that super.getConnection() has a source when the metrics
        // proxy returns null.
        super.setTargetDSDirect(originalDataSource);
    }

    @Override
    public Connection getConnection() throws SQLException {
        Connection targetConnection = dataSourceProxy.getConnection();

        // No connection from the metrics proxy: fall back to the plain logging proxy
        if (targetConnection == null) {
            return super.getConnection();
        }

        InvocationHandler proxyHandler = getInvocationHandler(targetConnection);

        // The proxy exposes only the Connection interface, so driver-specific interfaces of the
        // target are not reachable through it. It is defined in the target's class loader.
        return  (Connection) Proxy.newProxyInstance(targetConnection.getClass().getClassLoader(),
                new Class[]{Connection.class}, proxyHandler);
    }

    public DataSource getOriginalDataSource() {
        return dataSourceProxy.getTargetDataSource();
    }

    public RbsDbMetricsDataSourceProxy getDataSourceProxy() {
        return dataSourceProxy;
    }

    @NotNull
    private InvocationHandler getInvocationHandler(Connection targetConnection) {
        // A null here, whether from a non-Oracle pool, a failed unwrap or the fallback unwrapper,
        // means no session id is set for this connection.
        OracleConnection actualConnection = connectionUnwrapper.apply(targetConnection);

        if (actualConnection == null) {
            return new ConnectionLoggingHandler(targetConnection);
        }

        // A failed lookup still yields an MDC entry, with 0 as the sid.
        int sid = getSessionId(actualConnection);
        logger.trace("Got Oracle connection with sessionId: {} {}", sid, printPool());
        return new OracleSessionIdLoggingProxy(targetConnection, sid);
    }

    public MonitorableConnectionPool getMonitorableConnectionPool() {
        return monitorableConnectionPool;
    }

    /**
     * Reads the id reflectively through a getSessionId method declared on the driver's concrete
     * class, bypassing access checks. Any failure, including the method being declared only on a
     * superclass, is logged and gives 0.
     */
    static private int getSessionId(OracleConnection con) {
        try {
            Method method = con.getClass().getDeclaredMethod("getSessionId");
            method.setAccessible(true);
            return (Integer) method.invoke(con);
        } catch (Exception e) {
            logger.error("Error while getting session id", e);
        }
        return 0;
    }

    private class OracleSessionIdLoggingProxy extends ConnectionLoggingHandler {

        private static final String ORASID = "ORASID";
        /**
         * The MDC value found when this connection was opened on the current thread. close puts it
         * back, so a nested connection restores the outer session id.
         */
        private final String previousMdc;

        OracleSessionIdLoggingProxy(Connection targetConnection, int sid) {
            super(targetConnection);

            previousMdc = MDC.get(ORASID);
            // MDC is per thread, so the value is set on the thread that opens the connection; for
            // example, sid 123 on pool main gives [ORASID:123][pool:main].
            MDC.put(ORASID, "[ORASID:" + sid + "]" + printPool());
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            // The previous value is restored before the call is delegated. This runs on whichever
            // thread calls close, so a close from another thread alters that thread's MDC.
            if (method.getName().equals("close"))  {
                MDC.remove(ORASID);
                if (previousMdc != null) {
                    MDC.put(ORASID, previousMdc);
                }
            }
            return super.invoke(proxy, method, args);
        }
    }

    private String printPool() {
        // A blank name adds nothing to log lines. The constructor already rejects null, so this
        // only matters for empty or whitespace names.
        if (StringUtils.isBlank(poolName)) {
            return "";
        }
        return "[pool:" + poolName + "]";
    }
}
