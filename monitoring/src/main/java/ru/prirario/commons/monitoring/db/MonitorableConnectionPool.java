package ru.prirario.commons.monitoring.db;

import java.sql.Connection;

import org.jetbrains.annotations.Nullable;

/**
 * Пул соединений с БД, показатели которого можно наблюдать
 */
public interface MonitorableConnectionPool {

    String getPoolName();

    /**
     * Включить логирование времени получения соединения из пула
     */
    void enableConnectionAcquiringMonitor();

    int getTotalConnections();

    int getBusyConnections();

    int getIdleConnections();

    int getMaxPoolSize();

    /**
     * @return соединение драйвера нужного класса под соединением пула или null
     */
    @Nullable
    <T extends Connection> T unwrapConnection(Connection proxyConnection, Class<T> targetClass);
}
