package ru.prirario.commons.cluster.retry.jms;

import java.io.Serializable;

/**
 * Interface for transfer redelivery parameters.
 */
public interface IRedeliveryTO extends Serializable {

    /**
     * Get total attempts count.
     * @return Total attempts count.
     */
    Integer getMaxAttempts();

    /**
     * Formula for redelivery timeout.
     * @return Redelivery timeout formula.
     */
    RedeliveredTimeoutFormula getRedeliveredTimeoutFormula();
}
