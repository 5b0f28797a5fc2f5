/*
 * Linear backoff: a base timeout of 1000 gives 1000, 2000 and 3000 for retries 1 to 3.
 */
package ru.prirario.commons.cluster.retry.jms;

public class MultiplyRedeliveredTimeoutFormula extends RedeliveredTimeoutFormula {

    public MultiplyRedeliveredTimeoutFormula(Long timeout) {
        super(timeout);
    }

    @Override
    public long getTimeoutValue(int retryCount) {
        return retryCount * getTimeout();
    }
}
