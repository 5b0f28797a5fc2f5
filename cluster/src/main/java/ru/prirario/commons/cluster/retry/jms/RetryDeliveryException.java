/*
 * Unchecked exception that marks a planned retry: RedeliveringMDP logs it at info rather than
 * error and re-sends the message.
 */
package ru.prirario.commons.cluster.retry.jms;

public class RetryDeliveryException extends RuntimeException {

    private static final long serialVersionUID = -3770016312185803674L;

    public RetryDeliveryException(String message) {
        super(message);
    }

    public RetryDeliveryException() {
    }
}
