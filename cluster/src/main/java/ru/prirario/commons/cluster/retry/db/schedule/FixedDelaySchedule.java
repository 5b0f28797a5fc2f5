/*
 * Schedule that ignores the attempt number: built with 5000, it returns 5000 for the first attempt
 * and for every later one.
 */
package ru.prirario.commons.cluster.retry.db.schedule;

/**
 * Fixed delay schedule.<br><br>
 * Constant retry delay.
 */
public class FixedDelaySchedule implements Schedule {

    private long redeliveryDelay;

    //--------------------------------------------------

    public FixedDelaySchedule(long redeliveryDelay) {
        this.redeliveryDelay = redeliveryDelay;
    }

    //--------------------------------------------------

    @Override
    public long next(int attemptNumber) {
        return redeliveryDelay;
    }
}
