package ru.prirario.commons.cluster.retry.db;

import java.util.Date;

public interface RetriableExecutor {
    void start();

    /**
     * The database implementation stops the scheduler and shuts the processor down without
     * waiting; destroyAndWait passes wait = true.
     */
    void destroy();

    void destroyAndWait();

    /**
     * Исполнить переданную задачу.
     *
     * @param data данные с которыми надо работать
     *
     * @throws NullPointerException не передан обязательный параметр
     */
    <T> void execute(final T data, final Retriable<T> retriable);

    /**
     * Отложенное исполнение в {@code launchDate}.
     *
     * @param data данные с которыми надо работать
     *
     * @throws NullPointerException     не передан обязательный параметр
     * @throws IllegalArgumentException если дата запуска не в будущем
     */
    <T> void execute(final T data, final Retriable<T> retriable, final Date launchDate);
}
