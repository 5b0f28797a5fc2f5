/*
 * Unchecked error raised when no waiting slot is free for a lock.
 */
package ru.prirario.commons.cluster.lock;

public class SLockWaitingLimitException extends RuntimeException {
    public SLockWaitingLimitException(String message) {
        super(message);
    }
}
