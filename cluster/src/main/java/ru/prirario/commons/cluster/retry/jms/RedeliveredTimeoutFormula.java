/*
 * Serializable retry timeout rule that returns the same timeout for every retry count; subclasses
 * override getTimeoutValue to vary it. Being serializable, it can travel inside a message payload.
 */
package ru.prirario.commons.cluster.retry.jms;

import java.io.Serializable;

public class RedeliveredTimeoutFormula implements Serializable {

    private long timeout;

    /**
     * Leaves the timeout at 0 until setTimeout is called.
     */
    public RedeliveredTimeoutFormula() {
    }

    public RedeliveredTimeoutFormula(long timeout) {
        this.timeout = timeout;
    }

    public long getTimeoutValue(int retryCount) {
        return timeout;
    }

    public long getTimeout() {
        return timeout;
    }

    /**
     * Returns this so that calls can be chained.
     */
    public RedeliveredTimeoutFormula setTimeout(long timeout) {
        this.timeout = timeout;
        return this;
    }

    @Override
    public String toString() {
        return "RedeliveredTimeoutFormula{" +
                "timeout=" + timeout +
                '}';
    }
}
