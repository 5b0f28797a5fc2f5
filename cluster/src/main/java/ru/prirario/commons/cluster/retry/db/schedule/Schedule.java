package ru.prirario.commons.cluster.retry.db.schedule;

/**
 * Schedule interface<br><br>
 * Defines the next retry task with a delay from the current attempt.
 */
public interface Schedule {

    /**
     * Next retry delay.
     * @param attemptNumber Attempts completed
     * @return Delay from the current time for next attempt
     */
    long next(int attemptNumber);
}
