/*
 * Adapts a BoneCP data source to the MonitorableConnectionPool view used by the monitoring code.
 * The constructor keeps the data source as a BoneCPDataSource together with the pool name. The
 * count getters read the live pool's Statistics through one shared helper, which returns -1 while
 * the pool is absent. enableConnectionAcquiringMonitor installs an inner hook that logs at debug
 * level the time elapsed for each acquired connection, but only when the config holds no other
 * hook.
 */
package ru.prirario.commons.monitoring.db;

import com.jolbox.bonecp.BoneCPDataSource;
import com.jolbox.bonecp.ConnectionHandle;
import com.jolbox.bonecp.Statistics;
import com.jolbox.bonecp.hooks.AbstractConnectionHook;

import java.sql.Connection;
import java.util.Objects;
import java.util.function.Function;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.prirario.commons.util.Assert;

class BoneCpMonitorableConnectionPool implements MonitorableConnectionPool {

    private static final Logger logger = LoggerFactory.getLogger(BoneCpMonitorableConnectionPool.class);

    private final BoneCPDataSource dataSource;
    private final String poolName;

    BoneCpMonitorableConnectionPool(DataSource dataSource, String poolName) {
        Objects.requireNonNull(dataSource, "dataSource");
        // The cast on the next line relies on this check passing.
        Assert.isInstanceOf(BoneCPDataSource.class, dataSource);
        this.dataSource = (BoneCPDataSource) dataSource;
        this.poolName = Objects.requireNonNull(poolName, "poolName");
    }

    @Override
    public String getPoolName() {
        return poolName;
    }

    @Override
    public void enableConnectionAcquiringMonitor() {
        // The config holds a single ConnectionHook, so an existing one is kept and the monitor is
        // skipped with a warning rather than replacing it.
        if (dataSource.getConfig().getConnectionHook() != null) {
            logger.warn("BoneCp ConnectionHook of class {} already exists for {} pool. " +
                    "Connection acquiring monitor won't be enabled", dataSource.getConfig().getConnectionHook().getClass(), poolName);
            return;
        }
        dataSource.getConfig().setConnectionHook(new BoneCpConnectionAcquiringHook());
    }

    @Override
    public int getTotalConnections() {
        return statistics(Statistics::getTotalCreatedConnections);
    }

    @Override
    public int getBusyConnections() {
        return statistics(Statistics::getTotalLeased);
    }

    @Override
    public int getIdleConnections() {
        return statistics(Statistics::getTotalFree);
    }

    @Override
    public int getMaxPoolSize() {
        // The maximum is derived as the per-partition maximum times the partition count; for
        // example, 10 per partition with 3 partitions gives 30.
        return dataSource.getMaxConnectionsPerPartition() * dataSource.getPartitionCount();
    }

    @Override
    public <T extends Connection> T unwrapConnection(Connection proxyConnection, Class<T> targetClass) {
        // Only BoneCP handles are unwrapped. Any other connection, or an inner connection that is
        // not of targetClass, yields null rather than an exception.
        if (proxyConnection instanceof ConnectionHandle) {
            Connection internalConnection = ((ConnectionHandle)proxyConnection).getInternalConnection();
            if (targetClass.isInstance(internalConnection)) {
                return targetClass.cast(internalConnection);
            }
        }
        return null;
    }

    /**
     * Shared by the count getters: it returns -1 when getPool() is null, and otherwise applies the
     * given accessor to the pool's current Statistics.
     */
    private int statistics(Function<Statistics, Integer> function) {
        if (dataSource.getPool() == null) {
            return -1;
        }

        return function.apply(dataSource.getPool().getStatistics());
    }

    /**
     * Non-static inner class, so onAcquire can log with the enclosing adapter's pool name.
     */
    class BoneCpConnectionAcquiringHook extends AbstractConnectionHook {

        @Override
        public void onAcquire(ConnectionHandle connection) {
            // Elapsed time is the current time minus the handle's recorded creation time; for
            // example, a creation stamp of 1200 ms read at 1500 ms logs 300 ms.
            long connectionCreationTime = System.currentTimeMillis() - connection.getConnectionCreationTimeInMs();
            logger.debug("Got DB connection in [{}] ms for [{}].", connectionCreationTime, poolName);
        }

    }
}
