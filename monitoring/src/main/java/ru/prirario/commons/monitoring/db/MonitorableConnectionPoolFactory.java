/*
 * Picks the metrics adapter for a connection pool by the concrete class of the data source,
 * HikariCP or BoneCP, and refuses any other.
 */
package ru.prirario.commons.monitoring.db;

import com.jolbox.bonecp.BoneCPDataSource;
import com.zaxxer.hikari.HikariDataSource;

import javax.sql.DataSource;

/**
 * Создает {@link MonitorableConnectionPool} по типу пула соединений
 */
public class MonitorableConnectionPoolFactory {

    private MonitorableConnectionPoolFactory() {}

    /**
     * @throws IllegalArgumentException если пул не HikariCP и не BoneCP
     */
    public static MonitorableConnectionPool create(DataSource dataSource, String poolName) {
        if (dataSource instanceof HikariDataSource) {
            return new HikariMonitorableConnectionPool(dataSource, poolName);
        }
        if (dataSource instanceof BoneCPDataSource) {
            return new BoneCpMonitorableConnectionPool(dataSource, poolName);
        }
        // null fails both instanceof checks and lands here with null in the message; a wrapping
        // source such as RbsDbMetricsDataSourceProxy is refused too, so pass the pool itself.
        throw new IllegalArgumentException("Unsupported connection pool " + (dataSource == null ? null : dataSource.getClass()));
    }
}
