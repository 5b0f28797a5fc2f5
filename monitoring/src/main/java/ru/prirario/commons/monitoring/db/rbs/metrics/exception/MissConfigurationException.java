/*
 * Unchecked rbs-db-metrics exception that carries a configuration error message supplied by the
 * caller.
 */
package ru.prirario.commons.monitoring.db.rbs.metrics.exception;

public class MissConfigurationException extends RbsDbMetricsException {

    public MissConfigurationException(String message) {
        super(message);
    }
}
