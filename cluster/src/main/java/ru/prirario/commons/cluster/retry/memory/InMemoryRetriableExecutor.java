/*
 * Runs retriable tasks in memory on two pools: a bounded pool for immediate runs and a scheduled
 * pool for delayed runs and retries. start must be called before any execute or destroy call,
 * because the pools are only created there. An attempt fails when the task throws or when the
 * task's data serializes differently after the run. A failed attempt is logged and, while the next
 * attempt number stays below the task's maxAttempts, it is rescheduled on the background pool for
 * the date the task's next method returns.
 */
package ru.prirario.commons.cluster.retry.memory;

import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.prirario.commons.cluster.crypto.EncryptedBlob;
import ru.prirario.commons.cluster.retry.db.Retriable;
import ru.prirario.commons.cluster.retry.db.RetriableContext;
import ru.prirario.commons.cluster.retry.db.RetriableDataSerializer;
import ru.prirario.commons.cluster.retry.db.RetriableExecutor;
import ru.prirario.commons.cluster.retry.db.ThreadPoolConfig;
import ru.prirario.commons.util.Threads;

public class InMemoryRetriableExecutor implements RetriableExecutor {

    private static final Logger logger = LoggerFactory.getLogger(InMemoryRetriableExecutor.class);

    /**
     * Used only to compare the serialized form of task data before and after a run, never to store
     * it.
     */
    private RetriableDataSerializer serializer = new RetriableDataSerializer(null);

    private ThreadPoolExecutor foregroundExecutor;
    private ScheduledExecutorService backgroundExecutor;
    private String queueName;

    private ThreadPoolConfig foregroundConfig;
    private ThreadPoolConfig backgroundConfig;

    public InMemoryRetriableExecutor(
            ThreadPoolConfig foregroundConfig,
            ThreadPoolConfig backgroundConfig,
            String queueName
    ) {
        this.queueName = queueName;
        this.foregroundConfig = foregroundConfig;
        this.backgroundConfig = backgroundConfig;
    }


    @Override
    public void start() {

        foregroundExecutor = buildExecutorService(foregroundConfig, "retry-fg-" + queueName);
        // Only the thread count of the background config is used here; the queue of a scheduled
        // pool has no size bound.
        backgroundExecutor = Executors.newScheduledThreadPool(backgroundConfig.getThreadsCount(),
                Threads.newThreadFactory("retry-bg-" + queueName));
    }


    @Override
    public void destroy() {
        // shutdownNow interrupts running tasks and drops queued and scheduled ones.
        backgroundExecutor.shutdownNow();
        foregroundExecutor.shutdownNow();
    }


    @Override
    public void destroyAndWait() {
        foregroundExecutor.shutdown();

        try {
            // failed foreground tasks schedule their retries on the background pool, so it stops after them
            foregroundExecutor.awaitTermination(5, TimeUnit.SECONDS);
            backgroundExecutor.shutdown();
            backgroundExecutor.awaitTermination(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            // The interrupt is rethrown unchecked, so the background pool may be left unstopped.
            throw new RuntimeException(e);
        }

    }

    @Override
    public <T> void execute(T data, Retriable<T> retriable) {
        try {
            // A direct run is always attempt 0.
            foregroundExecutor.execute(() -> executeInternal(data, retriable, 0));
        } catch (RejectedExecutionException ex) {
            logger.warn("Foreground retry queue for {} is overloaded. Task will be launched by background process.", queueName);
            // The foreground pool rejects work when all its threads are busy and its queue is
            // full, so the task runs on the background pool with no delay.
            launchNext(data, retriable, 0, new Date());
        }
    }

    @Override
    public <T> void execute(T data, Retriable<T> retriable, Date launchDate) {
        // Runs always go through the background pool, even when the date has passed.
        launchNext(data, retriable, 0, launchDate);
    }

    private <T> void launchNext(T data, Retriable<T> retriable, int attemptNumber, Date nextLaunch) {
        // A date in the past gives a negative delay, which is clamped to 0: a launch date 200 ms
        // ago gives -200, then 0, so the task runs as soon as a thread is free.
        long delay = nextLaunch.getTime() - System.currentTimeMillis();
        if (delay < 0) {
            delay = 0;
        }

        backgroundExecutor.schedule(() -> {
            executeInternal(data, retriable, attemptNumber);
        }, delay, TimeUnit.MILLISECONDS);
    }

    private <T> void executeInternal(T data, Retriable<T> retriable, int attemptNumber) {
        RetriableContext<T> context = new RetriableContext<>(data, attemptNumber);
        try {
            // The thrown exception is caught below, so a task that changes its data counts as a
            // failed attempt and is retried.
            EncryptedBlob dataBeforeProcessing = serializer.serialize(data);

            retriable.execute(context);

            EncryptedBlob dataAfterProcessing = serializer.serialize(data);
            if (!Arrays.equals(dataBeforeProcessing.getBlob(), dataAfterProcessing.getBlob())) {
                throw new IllegalStateException("Data can't be changed during execution");
            }
        } catch (Exception ex) {
            logger.warn("Exception occurred during launching attempt #{}", attemptNumber, ex);

            // Attempts count from 0: with maxAttempts 3, attempts 0, 1 and 2 run, and after
            // attempt 2 fails the number becomes 3 and no retry is scheduled.
            attemptNumber += 1;
            if (attemptNumber < retriable.maxAttempts(context)) {
                Date nextLaunch = retriable.next(context);
                launchNext(data, retriable, attemptNumber, nextLaunch);
            } else {
                logger.error("Maximum number of attempts ({}) exceeded", attemptNumber);
            }
        }
    }

    private ThreadPoolExecutor buildExecutorService(ThreadPoolConfig config, String poolName) {
        // Core and maximum sizes are equal, so the pool never grows past threadsCount; once the
        // bounded queue is full, execute throws RejectedExecutionException, which execute above
        // catches.
        return new ThreadPoolExecutor(
                config.getThreadsCount(),
                config.getThreadsCount(),
                10, TimeUnit.MINUTES,
                new ArrayBlockingQueue<>(config.getQueueSize()),
                Threads.newThreadFactory(poolName)
        );
    }
}
