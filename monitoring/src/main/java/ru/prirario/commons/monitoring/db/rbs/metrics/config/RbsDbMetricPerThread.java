/*
 * Holds one thread metric: a mnemonic, a thread-name regex, an enabled flag, its own commit
 * logging flags and its query metrics, plus a commit counter. Fields are fixed at construction;
 * only the counter changes, and the query list is the one the caller passed in, not a copy.
 */
package ru.prirario.commons.monitoring.db.rbs.metrics.config;

import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Счетчики коммитов и запросов потоков, имя которых совпадает с регулярным выражением
 */
public class RbsDbMetricPerThread {

    private final String mnemonic;
    private final String threadNameRegex;
    private final boolean enabled;
    /**
     * Separate from the top-level logging config in RbsDbMetrics, so logging can differ per
     * thread.
     */
    private final RbsDbMetricsLoggingConfig loggingConfig;
    private final List<RbsDbMetricPerQuery> queryMetrics;
    /**
     * AtomicLong so concurrent commits from several threads are not lost.
     */
    private final AtomicLong commitCount = new AtomicLong();

    public RbsDbMetricPerThread(String mnemonic, String threadNameRegex, boolean enabled,
                                RbsDbMetricsLoggingConfig loggingConfig, List<RbsDbMetricPerQuery> queryMetrics) {
        this.mnemonic = mnemonic;
        this.threadNameRegex = threadNameRegex;
        this.enabled = enabled;
        this.loggingConfig = loggingConfig;
        this.queryMetrics = queryMetrics;
    }

    public String getMnemonic() {
        return mnemonic;
    }

    public String getThreadNameRegex() {
        return threadNameRegex;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public RbsDbMetricsLoggingConfig getLoggingConfig() {
        return loggingConfig;
    }

    public List<RbsDbMetricPerQuery> getQueryMetrics() {
        return queryMetrics;
    }

    public void incrementCommitCount() {
        commitCount.incrementAndGet();
    }

    public long getCommitCount() {
        return commitCount.get();
    }
}
