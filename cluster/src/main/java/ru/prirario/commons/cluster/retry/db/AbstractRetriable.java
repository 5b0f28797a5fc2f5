package ru.prirario.commons.cluster.retry.db;

import java.util.Date;

import org.apache.commons.lang.time.DateUtils;
import org.springframework.util.Assert;

import ru.prirario.commons.cluster.retry.db.schedule.FixedDelaySchedule;
import ru.prirario.commons.cluster.retry.db.schedule.Schedule;

/**
 * Base Retriable with a fixed attempt limit and a delay taken from a Schedule for the current
 * attempt number.
 */
public abstract class AbstractRetriable<T> implements Retriable<T> {
    private final int maxAttempts;
    private final Schedule schedule;

    /**
     * @param maxAttempts какое кол-во раз надо пытаться выполнить действие (должно быть больше нуля)
     * @param redeliveryDelay за сколько миллисекунд перевыполнять после каждой неудачи
     */
    public AbstractRetriable(int maxAttempts, long redeliveryDelay) {
        this(maxAttempts, new FixedDelaySchedule(redeliveryDelay));
    }

    /**
     * @param maxAttempts какое кол-во раз надо пытаться выполнить действие (должно быть больше нуля)
     * @param schedule задержка между попытками
     */
    public AbstractRetriable(int maxAttempts, Schedule schedule) {
        // maxAttempts must be at least 1, so every task gets at least one attempt.
        Assert.isTrue(maxAttempts > 0);
        Assert.notNull(schedule);

        this.maxAttempts = maxAttempts;
        this.schedule = schedule;
    }

    @Override
    public Date next(RetriableContext<T> retriableContext) {
        int attemptNumber = retriableContext.getAttemptNumber();
        // The delay counts from now, not from the previous launch date. Math.toIntExact throws
        // ArithmeticException for a delay above Integer.MAX_VALUE ms (about 24.8 days).
        return DateUtils.addMilliseconds(new Date(), Math.toIntExact(schedule.next(attemptNumber)));
    }

    @Override
    public int maxAttempts(RetriableContext<T> retriableContext) {
        return maxAttempts;
    }
}
