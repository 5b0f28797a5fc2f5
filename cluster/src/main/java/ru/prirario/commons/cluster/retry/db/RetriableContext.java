/*
 * Immutable pair of task data and attempt number handed to a Retriable. Construction rejects null
 * data and negative attempt numbers, so 0 is the lowest valid attempt and is what
 * AbstractRetriable passes to its schedule for the first retry delay.
 */
package ru.prirario.commons.cluster.retry.db;

import com.google.common.base.Preconditions;

/**
 * Контекст повторной попытки выполнения.
 * @param <T> тип данных объекта
 */
public class RetriableContext<T> {
    private final T data;
    private final int attemptNumber;

    public RetriableContext(T data, int attemptNumber) {
        Preconditions.checkNotNull(data, "Data must be not null");
        Preconditions.checkArgument(attemptNumber >= 0, "AttemptNumber must be more or equals zero");
        this.data = data;
        this.attemptNumber = attemptNumber;
    }

    public T getData() {
        return data;
    }

    /**
     * @return Номер повторной попытки
     */
    public int getAttemptNumber() {
        return attemptNumber;
    }
}
