/*
 * Unchecked exception with a fixed message telling the caller to run
 * createTotalCommitCountJmxMetric before using the total-commit JMX counter.
 */
package ru.prirario.commons.monitoring.db.rbs.metrics.exception;

/**
 * JmxTotalCommitCounter not initialized. Use {@link RbsDbMetricsService#createTotalCommitCountJmxMetric}
 * method.
 *
 */
public class JmxTotalCommitCounterNotInitialized extends RbsDbMetricsException {

    public JmxTotalCommitCounterNotInitialized() {
        super("JmxTotalCommitCounter not initialized. Use 'createTotalCommitCountJmxMetric' method");
    }
}
