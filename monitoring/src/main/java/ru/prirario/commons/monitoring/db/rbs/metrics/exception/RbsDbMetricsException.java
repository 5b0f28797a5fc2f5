package ru.prirario.commons.monitoring.db.rbs.metrics.exception;

/**
 * Base exception for a rbs-db-metrics main cases.
 *
 */
public abstract class RbsDbMetricsException extends RuntimeException {

    /**
     * Runtime base type, so one catch clause covers every metrics error in this package.
     */
    public RbsDbMetricsException(String message) {
        super(message);
    }
}
