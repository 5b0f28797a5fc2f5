package ru.prirario.commons.monitoring.db.rbs.metrics.exception;

import static java.lang.String.format;

/**
 * QueryMetric [threadMnemonic=%s, queryMnemonic=%s] not found.
 *
 */
public class QueryMetricNotFound extends RbsDbMetricsException {

    /**
     * QueryMetric [threadMnemonic=%s, queryMnemonic=%s] not found.
     *
     * @param threadMnemonic - {@link RbsDbMetricPerThread#mnemonic}
     * @param queryMnemonic - {@link RbsDbMetricPerQuery#mnemonic}
     */
    public QueryMetricNotFound(String threadMnemonic, String queryMnemonic) {
        // Both mnemonics are formatted with %s, so a null one shows as "null".
        super(format("QueryMetric [threadMnemonic=%s, queryMnemonic=%s] not found", threadMnemonic, queryMnemonic));
    }
}
