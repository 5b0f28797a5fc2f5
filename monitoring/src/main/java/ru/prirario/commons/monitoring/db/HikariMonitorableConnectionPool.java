/*
 * Adapts a HikariCP data source to the MonitorableConnectionPool view, in the same shape as the
 * BoneCP variant. Connection counts come from the pool's MXBean and fall back to -1 while
 * getHikariPoolMXBean() returns null. The maximum comes straight from the configured maximum pool
 * size. Unwrapping uses JDBC unwrap on Hikari proxy connections only.
 * enableConnectionAcquiringMonitor registers a metrics tracker factory whose inner tracker logs at
 * debug level how long each connection took to create.
 */
package ru.prirario.commons.monitoring.db;

import com.zaxxer.hikari.HikariDataSource;
import com.zaxxer.hikari.HikariPoolMXBean;
import com.zaxxer.hikari.metrics.IMetricsTracker;
import com.zaxxer.hikari.pool.HikariProxyConnection;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Objects;
import java.util.Optional;

import javax.sql.DataSource;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.prirario.commons.util.Assert;

class HikariMonitorableConnectionPool implements MonitorableConnectionPool {

    private static final Logger logger = LoggerFactory.getLogger(HikariMonitorableConnectionPool.class);

    private final HikariDataSource dataSource;
    private final String poolName;

    HikariMonitorableConnectionPool(DataSource dataSource, String poolName) {
        Objects.requireNonNull(dataSource, "dataSource");
        // The cast on the next line relies on this check passing.
        Assert.isInstanceOf(HikariDataSource.class, dataSource);
        this.dataSource = (HikariDataSource) dataSource;
        this.poolName = Objects.requireNonNull(poolName, "poolName");
    }

    @Override
    public String getPoolName() {
        return this.poolName;
    }

    @Override
    public void enableConnectionAcquiringMonitor() {
        // The factory ignores the internal pool name and stats it receives, and builds a tracker
        // that logs with this adapter's poolName. No check is made for a factory that is already
        // set.
        this.dataSource.setMetricsTrackerFactory((internalPoolName, poolStats) -> new LogBasedMetricsTracker());
    }

    @Override
    public int getTotalConnections() {
        // -1 stands for a missing MXBean, the same sentinel the BoneCP adapter returns when its
        // pool is absent.
        return Optional.
                ofNullable(this.dataSource.getHikariPoolMXBean())
                .map(HikariPoolMXBean::getTotalConnections)
                .orElse(-1);
    }

    @Override
    public int getBusyConnections() {
        return Optional.
                ofNullable(this.dataSource.getHikariPoolMXBean())
                .map(HikariPoolMXBean::getActiveConnections)
                .orElse(-1);
    }

    @Override
    public int getIdleConnections() {
        return Optional
                .ofNullable(this.dataSource.getHikariPoolMXBean())
                .map(HikariPoolMXBean::getIdleConnections)
                .orElse(-1);
    }

    @Override
    public int getMaxPoolSize() {
        return this.dataSource.getMaximumPoolSize();
    }

    @Nullable
    @Override
    public <T extends Connection> T unwrapConnection(Connection proxyConnection, Class<T> targetClass) {
        if (proxyConnection instanceof HikariProxyConnection) {
            try {
                // A failed unwrap is reported as null, just like a non-Hikari connection, so
                // callers need only a null check.
                return proxyConnection.unwrap(targetClass);
            } catch (SQLException ex) {
                return null;
            }
        }
        return null;
    }

    /**
     * Only connection creation time is recorded; the other IMetricsTracker callbacks keep their
     * interface defaults.
     */
    class LogBasedMetricsTracker implements IMetricsTracker {

        @Override
        public void recordConnectionCreatedMillis(long connectionCreatedMillis) {
            logger.debug("Got DB connection in [{}] ms for [{}].", connectionCreatedMillis, poolName);
        }
    }
}
