package ru.prirario.commons.monitoring.db.rbs.metrics.exception;

import static java.lang.String.format;

/**
 * ThreadMetric [mnemonic=%s] not found.
 *
 */
public class ThreadMetricNotFound extends RbsDbMetricsException {

    /**
     * ThreadMetric [mnemonic=%s] not found.
     *
     * @param threadMnemonic - {@link RbsDbMetricPerThread#mnemonic}
     */
    public ThreadMetricNotFound(String threadMnemonic) {
        // A null mnemonic is formatted as "null".
        super(format("ThreadMetric [mnemonic=%s] not found", threadMnemonic));
    }
}
