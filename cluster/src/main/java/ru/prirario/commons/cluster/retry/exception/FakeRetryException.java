/*
 * Unchecked exception that carries only a message.
 */
package ru.prirario.commons.cluster.retry.exception;

/**
 * Restart simulation.
 */
public class FakeRetryException extends RuntimeException {

    public FakeRetryException(String message) {
        super(message);
    }
}
