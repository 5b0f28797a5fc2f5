/*
 * Root of the metrics tree: top-level commit logging flags, the per-thread metrics and a total
 * commit counter kept apart from the per-thread ones.
 */
package ru.prirario.commons.monitoring.db.rbs.metrics.config;

import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Метрики соединений с БД: общий счетчик коммитов и метрики по потокам
 */
public class RbsDbMetrics {

    private final RbsDbMetricsLoggingConfig loggingConfig;
    private final List<RbsDbMetricPerThread> threadMetrics;
    /**
     * Atomic so commits on many connections can be counted at once; the JMX TotalCommitCount
     * attribute reads this value.
     */
    private final AtomicLong totalCommitCount = new AtomicLong();

    public RbsDbMetrics(RbsDbMetricsLoggingConfig loggingConfig, List<RbsDbMetricPerThread> threadMetrics) {
        this.loggingConfig = loggingConfig;
        this.threadMetrics = threadMetrics;
    }

    public RbsDbMetricsLoggingConfig getLoggingConfig() {
        return loggingConfig;
    }

    public List<RbsDbMetricPerThread> getThreadMetrics() {
        return threadMetrics;
    }

    public void incrementTotalCommitCount() {
        totalCommitCount.incrementAndGet();
    }

    public long getTotalCommitCount() {
        return totalCommitCount.get();
    }
}
