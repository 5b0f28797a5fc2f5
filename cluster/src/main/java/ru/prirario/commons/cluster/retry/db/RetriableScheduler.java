/*
 * Drives background retry processing for one queue with two single-thread executors. The peeking
 * job asks the processor how many tasks it can accept, fetches up to that many from the database
 * through a RetriableFetcher, and hands each one to the processor for delayed execution. The
 * cleanup job deletes trash records older than one month, once a day. The constructor only builds
 * the executors; start schedules both jobs and stop shuts them down, after which they can't be
 * scheduled again.
 */
package ru.prirario.commons.cluster.retry.db;

import com.google.common.base.Preconditions;

import java.time.ZonedDateTime;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.prirario.commons.cluster.keepalive.KeepaliveService;
import ru.prirario.commons.cluster.lock.SLockProvider;
import ru.prirario.commons.util.ScheduledExecutors;
import ru.prirario.commons.util.Threads;

/**
 * Retriable Scheduler.<br><br>
 * Manages Retriable background processing.
 */
class RetriableScheduler {

    private static final Logger logger = LoggerFactory.getLogger(RetriableScheduler.class);

    private final RetriableProcessor retryProcessor;
    private final RetriableFetcher retriableFetcher;

    private final RetriableDao retriableDao;

    private final int checkIntervalSeconds;

    private final String queueName;

    private final ScheduledExecutorService peekingScheduler;

    private final ScheduledExecutorService trashCollectorScheduler;

    public RetriableScheduler(KeepaliveService keepaliveService,
                              RetriableDao retriableDao, RetriableDataSerializer serializer,
                              SLockProvider sLockProvider,
                              RetriableFactory retriableFactory,
                              RetriableProcessor retryProcessor,
                              int checkIntervalSeconds,
                              String queueName) {

        this.retryProcessor = Objects.requireNonNull(retryProcessor, "retryProcessor");
        this.retriableDao = Objects.requireNonNull(retriableDao, "retriableDao");

        // Rejects 0 and 1, so the shortest peeking delay is two seconds.
        Preconditions.checkArgument(checkIntervalSeconds > 1, "checkIntervalSeconds must be > 1");
        this.checkIntervalSeconds = checkIntervalSeconds;

        this.queueName = queueName;

        // The fetcher shares the DAO and the queue name, so fetched tasks come from the same queue
        // this scheduler serves.
        this.retriableFetcher = new RetriableFetcher(keepaliveService, retriableDao, serializer, sLockProvider,
                retriableFactory, queueName);

        //------------

        this.peekingScheduler = ScheduledExecutors.newSingleThreadScheduledExecutor(
                Threads.newThreadFactory("retry-peeking-" + queueName));

        this.trashCollectorScheduler = ScheduledExecutors.newSingleThreadScheduledExecutor(
                Threads.newThreadFactory("retry-garbage-cleaner-" + queueName));
    }

    //--------------------------------------------------

    public void start() {
        // A fixed delay counts from the end of each run, so a slow fetch never overlaps the next
        // one; the first run waits a full interval after start.
        peekingScheduler.scheduleWithFixedDelay(this::launchBatch,
                checkIntervalSeconds, checkIntervalSeconds, TimeUnit.SECONDS);

        // The first cleanup runs one day after start, not immediately.
        trashCollectorScheduler.scheduleWithFixedDelay(this::collectTrash, 1, 1, TimeUnit.DAYS);
    }

    public void stop() {
        // shutdownNow interrupts a running job and returns without waiting for it to finish.
        peekingScheduler.shutdownNow();
        trashCollectorScheduler.shutdownNow();
    }

    //--------------------------------------------------

    private void launchBatch() {
        // Catching Throwable keeps the periodic job alive, because a scheduled executor drops all
        // later runs of a task once one run throws.
        try {
            logger.debug("Start fetching and scheduling background batch");

            int batchSize = retryProcessor.backgroundPermittedCapacity();
            // Zero capacity means the processor can take nothing, so the database isn't queried
            // this round and nothing is fetched only to have nowhere to go.
            if (batchSize == 0) {
                logger.info("Background process for queue {} is overloaded. Do not fetch from database.", queueName);
                return;
            }

            launchBatch(batchSize);

        } catch (Throwable ex) {
            logger.warn("Failed to fetch and schedule background batch", ex);
        }
    }

    private void launchBatch(int fetchSize) {
        logger.debug("Start peeking next {} retriable tasks from queue {}...", fetchSize, queueName);

        List<InnerRetriableContext> contexts = retriableFetcher.fetch(fetchSize);
        // Every fetched context goes to the processor's delayed execution; the logged count is the
        // number the fetch actually returned, not fetchSize.
        contexts.forEach(retryProcessor::executeDelayed);

        logger.debug("{} retriable tasks were put to in-memory queue for {}", contexts.size(), queueName);
    }

    private void collectTrash() {
        // The cutoff is now minus one calendar month in the default time zone; if the earlier
        // month is shorter, the day is clamped to that month's last day.
        Date beforeDate = Date.from(ZonedDateTime.now().minusMonths(1).toInstant());

        try {
            // Only a positive count is logged, so quiet days produce no output; a failure is
            // logged and the next attempt comes a day later.
            int deletedCount = retriableDao.deleteOutdatedTrash(beforeDate);
            if (deletedCount > 0) {
                logger.info("{} outdated records were deleted from retry trash before {} for queue {}",
                        deletedCount, beforeDate, queueName);
            }
        } catch (Throwable ex) {
            logger.warn("Failed to delete outdated retry trash", ex);
        }
    }
}
