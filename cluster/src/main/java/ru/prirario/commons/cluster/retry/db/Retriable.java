package ru.prirario.commons.cluster.retry.db;

import java.util.Date;

/**
 * Общий алгоритм всего лежит в {@link RetriableExecutor}.
 */
public interface Retriable<T> {
    /**
     * Попытка «сделать».<br>
     * Если метод завалился, то он может быть повторно переисполнен позже.<br>
     * <br>
     * ВНИМАНИЕ! метод может быть выполнен больше одного раза (например, если workflow был как то прерван) <br>
     */
    void execute(RetriableContext<T> retriableContext) throws Exception;

    /**
     * Дата следующего запуска.
     */
    Date next(RetriableContext<T> retriableContext);

    /**
     * Сколько раз надо пытаться выполнить действие.
     */
    int maxAttempts(RetriableContext<T> retriableContext);
}
