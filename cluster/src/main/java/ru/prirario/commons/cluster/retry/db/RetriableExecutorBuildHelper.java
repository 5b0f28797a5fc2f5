package ru.prirario.commons.cluster.retry.db;

import java.util.concurrent.TimeUnit;

public interface RetriableExecutorBuildHelper {
    /**
     * Сконфигурировать foreground пул.
     *
     * @param coreSize          core size для foreground потоков
     * @param workQueueCapacity размер очереди задач foreground пула
     */
    RetriableExecutorBuildHelper withForegroundPool(int coreSize, int workQueueCapacity);

    /**
     * Сконфигурировать background пул.
     *
     * @param coreSize          core size для background потоков
     * @param workQueueCapacity размер очереди задач background пула
     */
    RetriableExecutorBuildHelper withBackgoundPool(int coreSize, int workQueueCapacity);

    /** Как часто опрашивать БД.*/
    RetriableExecutorBuildHelper withCheckInterval(int delay, TimeUnit unit);

    /** Имя очереди задач. */
    RetriableExecutorBuildHelper withQueueName(String queueName);

    RetriableExecutorBuildHelper withEncryption();

    /**
     * The factory turns a stored class name back into a Retriable; DefaultRetriableFactory does it
     * by reflection through a no-argument constructor.
     */
    RetriableExecutorBuildHelper withRetriableFactory(RetriableFactory factory);

    RetriableExecutor build();
}
