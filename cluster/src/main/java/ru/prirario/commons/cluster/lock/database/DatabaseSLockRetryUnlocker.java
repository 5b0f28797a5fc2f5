/*
 * Holds the lock ids, with their creation dates, that could not be released at once, and deletes
 * them later in batches through SLockDao. Callers add entries with putLockToRetryUnlocker. A
 * fixed-delay task on one thread, shared by all instances, copies the queue, sends the copy to one
 * batch delete, and removes those entries only after the delete returns. The queue is the only
 * mutable state, used by caller threads and the background thread at once. destroy stops further
 * runs.
 */
package ru.prirario.commons.cluster.lock.database;

import static ru.prirario.commons.cluster.lock.SLockDefaultSettings.RETRY_UNLOCKER_RUNS_EVERY_FIVE_SECONDS;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.Assert;
import org.springframework.util.CollectionUtils;

import ru.prirario.commons.util.ScheduledExecutors;
import ru.prirario.commons.util.Threads;

/**
 *
 * Если отпустить блокировку не удалось, она откладывается сюда и удаляется позже.
 * Принцип работы такой. Имеется ограниченная очередь. В неё складываются lockId, которые необходимо удалить.
 * Очередь может переполниться, тогда самые старые элементы удаляются,
 * а в лог выкидывается сообщение об удалённой блокировке.
 * Бэкграунд-задача каждые пять секунд извлекает содержимое очереди и пытается удалить его одним батчем;
 * если возникло исключение, элементы остаются в очереди до следующей попытки.
 */
public class DatabaseSLockRetryUnlocker {
    private static final Logger logger = LoggerFactory.getLogger(DatabaseSLockRetryUnlocker.class);
    /**
     * Capacity of unlockQueue: once 1000 entries are pending, each new one pushes out the oldest.
     */
    private static final int MAX_QUEUED_LOCKS = 1000;
    /**
     * Static, so every unlocker instance schedules onto this one thread and their runs never
     * overlap. destroy cancels only the task, not the executor.
     */
    private static final ScheduledExecutorService scheduledThreadPoolExecutor = ScheduledExecutors
            .newSingleThreadScheduledExecutor(Threads.newThreadFactory("db-lock-retry-unlock"));

    //зависимости
    private final SLockDao sLockDao;

    //состояние
    private final BlockingQueue<ScheduledForDeletionSLockInfo> unlockQueue = new LinkedBlockingQueue<>(MAX_QUEUED_LOCKS);
    /**
     * Handle of the periodic tryUnlock job, kept so that destroy can cancel it.
     */
    private final ScheduledFuture<?> unlockTask;

    public DatabaseSLockRetryUnlocker(SLockDao sLockDao) {
        Assert.notNull(sLockDao, "sLockDao is mandatory for db-retry-unlock");
        this.sLockDao = sLockDao;
        // Scheduling starts in the constructor, so the first attempt runs one delay after
        // construction. With a fixed delay, the next run is timed from the end of the previous
        // one, so a slow batch delete pushes later runs back instead of stacking them.
        this.unlockTask = scheduledThreadPoolExecutor.scheduleWithFixedDelay(
                this::tryUnlock, RETRY_UNLOCKER_RUNS_EVERY_FIVE_SECONDS, RETRY_UNLOCKER_RUNS_EVERY_FIVE_SECONDS, TimeUnit.SECONDS);
    }

    public void destroy() {
        // false lets a run already in progress finish. Entries still queued are not released after
        // this.
        unlockTask.cancel(false);
    }

    public void putLockToRetryUnlocker(String lockId, Date createdDate) {
        Assert.isTrue(StringUtils.isNotBlank(lockId), "Can`t add empty lockId to db-retry-unlock");
        Assert.notNull(createdDate, "Lock must have createdDate to use db-retry-unlock");
        ScheduledForDeletionSLockInfo sLockInfo = new ScheduledForDeletionSLockInfo(lockId, createdDate);

        // offer never blocks. When the queue is full it returns false, the head (the oldest entry)
        // is polled and logged, and the loop retries. poll can return null if the background task
        // has just drained the queue, and another producer can take the freed slot first, which is
        // why this is a loop rather than a single retry.
        while (!unlockQueue.offer(sLockInfo)) {
            // Try to add to queue until success, dropping the oldest entries when it is full
            ScheduledForDeletionSLockInfo mostOldestSLockInfo = unlockQueue.poll();
            if (mostOldestSLockInfo != null) {
                logger.error("Queue was overflowed, we removed the most oldest lock=[{}]", mostOldestSLockInfo);
            }
            logger.warn("Trying add lock to retry-unlocker queue, lockId = {}, createdDate = {}",
                    sLockInfo.lockId, sLockInfo.createdDate);
        }

        logger.warn("Lock was added to retry-unlocker queue and will be released soon, lockId = {}, createdDate = {}",
                sLockInfo.lockId, sLockInfo.createdDate);
    }

    private void tryUnlock() {
        // Skips the database round trip when nothing is pending.
        if (CollectionUtils.isEmpty(unlockQueue)) {
            return;
        }
        try {
            // A copy of the queue at this moment: entries added while the delete runs are not in
            // it and wait for the next run.
            final List<ScheduledForDeletionSLockInfo> locks = Arrays.asList(unlockQueue.toArray(new ScheduledForDeletionSLockInfo[0]));
            final int deletedCount = sLockDao.deleteLocks(locks);
            // A short count is only logged. The whole copy is still removed below, matched by lock
            // id and creation date, so rows that were not found are not retried.
            if (deletedCount != locks.size()) {
                logger.warn("Expected {} locks for deletion, but was deleted only {}", locks.size(), deletedCount);
            }
            // Удаляем из очереди обработанные элементы
            unlockQueue.removeAll(locks);
        } catch (IllegalStateException ex) {
            // deleteLocks throws this when more rows than entries were deleted. The exception
            // skips removeAll, so the copied entries stay queued for the next run.
            logger.error("Two or more records for the same lockId were deleted. It seems you forgot to create unique index for lockId", ex);
        }
        catch (Exception ex) {
            // Catching everything keeps the periodic task alive, because an exception escaping the
            // runnable would suppress all later runs of scheduleWithFixedDelay.
            logger.error("Batch unlock of db-locks failed.", ex);
        }
    }

    /**
     * Queue entry. Equality on both lock id and creation date lets removeAll drop exactly the
     * entries that were sent to deleteLocks.
     */
    public static class ScheduledForDeletionSLockInfo {
        private final String lockId;
        private final Date createdDate;

        /**
         * Private, so entries are created only through putLockToRetryUnlocker, which has already
         * checked both values.
         */
        private ScheduledForDeletionSLockInfo(String lockId, Date createdDate) {
            Objects.requireNonNull(lockId, "lockId is mandatory");
            Objects.requireNonNull(createdDate, "createdDate is mandatory");
            this.lockId = lockId;
            this.createdDate = createdDate;
        }

        public String getLockId() {
            return lockId;
        }

        public Date getCreatedDate() {
            return createdDate;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof ScheduledForDeletionSLockInfo)) return false;
            ScheduledForDeletionSLockInfo that = (ScheduledForDeletionSLockInfo) o;
            return lockId.equals(that.lockId) &&
                    createdDate.equals(that.createdDate);
        }

        @Override
        public int hashCode() {
            return Objects.hash(lockId, createdDate);
        }

        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder("ScheduledForDeletionSLockInfo{");
            sb.append("lockId='").append(lockId).append('\'');
            sb.append(", createdDate=").append(createdDate);
            sb.append('}');
            return sb.toString();
        }
    }
}
