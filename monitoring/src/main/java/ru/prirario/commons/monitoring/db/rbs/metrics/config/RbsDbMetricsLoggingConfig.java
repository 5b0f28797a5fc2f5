/*
 * Immutable pair of flags, one for logging commits and one for logging them with their stack
 * trace; configure reads both with false as default.
 */
package ru.prirario.commons.monitoring.db.rbs.metrics.config;

/**
 * Логирование коммитов: без стека или со стеком вызова
 */
public class RbsDbMetricsLoggingConfig {

    private final boolean commitLoggingEnabled;
    private final boolean commitStackTraceLoggingEnabled;

    public RbsDbMetricsLoggingConfig(boolean commitLoggingEnabled, boolean commitStackTraceLoggingEnabled) {
        this.commitLoggingEnabled = commitLoggingEnabled;
        this.commitStackTraceLoggingEnabled = commitStackTraceLoggingEnabled;
    }

    public boolean isCommitLoggingEnabled() {
        return commitLoggingEnabled;
    }

    public boolean isCommitStackTraceLoggingEnabled() {
        return commitStackTraceLoggingEnabled;
    }
}
