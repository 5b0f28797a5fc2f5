/*
 * Provides reentrant cluster locks backed by database rows, together with expiring locks handled
 * by a separate delegate provider. tryLockInternal reads the row for an id: if there is none it
 * inserts one, and a DataIntegrityViolationException on that insert counts as losing a race. If a
 * row exists, the call succeeds only when the current thread already holds the id, which is
 * checked in a thread-local map of lock infos with reentrant counts. unlock decrements the count,
 * deletes the row at zero and passes failed deletes to a retry unlocker. start must run before
 * getLock; it schedules removal of rows older than the configured age, for both lock kinds.
 */
package ru.prirario.commons.cluster.lock;

import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.Striped;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.time.Duration;
import java.time.temporal.ChronoUnit;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.util.ReflectionUtils;

import ru.prirario.commons.cluster.keepalive.KeepaliveService;
import ru.prirario.commons.cluster.lock.async.DatabaseExpiringLocksProvider;
import ru.prirario.commons.cluster.lock.async.ExpiringLockDao;
import ru.prirario.commons.cluster.lock.async.PersistedExpiringLock;
import ru.prirario.commons.cluster.lock.database.DataSourceExtractionException;
import ru.prirario.commons.cluster.lock.database.DatabaseSLockRetryUnlocker;
import ru.prirario.commons.cluster.lock.database.PersistedLock;
import ru.prirario.commons.cluster.lock.database.SLockDao;
import ru.prirario.commons.util.CommonUtils;
import ru.prirario.commons.util.ScheduledExecutors;
import ru.prirario.commons.util.Threads;

/**
 * Database simple lock provider.
 *
 * Note: should be initialized via defined constructor's parameters.
 */
public class DatabaseSLockProvider implements SLockProvider, ExpiringLockProvider {

    private static final Logger logger = LoggerFactory.getLogger(DatabaseSLockProvider.class);

    /**
     * Default sleep of one second between polls in lock and the timed tryLock.
     */
    private static final long DEFAULT_CHECK_INTERVAL_MILLIS = TimeUnit.SECONDS.toMillis(1);

    /**
     * Default age of 86400 seconds, passed as expireAfterCreatedSeconds, after which cleanUp
     * removes locks.
     */
    private static final long DEFAULT_EXPIRE_AFTER_LAST_ACQUIRE_SECONDS = TimeUnit.HOURS.toSeconds(24);

    /**
     * Static, so each thread has one map shared by every instance of this class. Entries are keyed
     * by lock id alone.
     */
    private static final ThreadLocal<Map<String, SLockInfo>> heldLocks = ThreadLocal.withInitial(HashMap::new);

    private final String processId;

    private final long checkIntervalMillis;

    private final long expireAfterCreatedSeconds;

    private final SLockDao sLockDao;

    private final ScheduledExecutorService cleanUpScheduler;

    private final long cleanUpIntervalSeconds;

    /**
     * Guava hashes lock ids onto stripes, so different ids can share one semaphore and its waiting
     * limit.
     */
    private final Striped<Semaphore> stripedSemaphores;

    /**
     * Volatile so that a start call on one thread is seen by getLock calls on other threads.
     */
    private volatile boolean started = false;

    private final DatabaseExpiringLocksProvider<PersistedExpiringLock> delegateProvider;
    private final DatabaseSLockRetryUnlocker databaseSLockRetryUnlocker;

    /**
     * Constructs instance based on dataSource. DataSourceTransactionManager will be built with dataSource.
     */
    public DatabaseSLockProvider(DataSource dataSource,
                                 KeepaliveService keepaliveService) {
        // The transaction manager is built over the same DataSource object, so the identity check
        // in the main constructor passes.
        this(dataSource,
             buildTransactionManager(dataSource),
             keepaliveService,
             DEFAULT_CHECK_INTERVAL_MILLIS,
             DEFAULT_EXPIRE_AFTER_LAST_ACQUIRE_SECONDS,
             SLockDefaultSettings.DEFAULT_MAX_WAITING_THREADS_PER_LOCK);
    }

    @Deprecated
    public DatabaseSLockProvider(DataSource dataSource,
                                 PlatformTransactionManager transactionManager,
                                 KeepaliveService keepaliveService,
                                 long checkIntervalMillis,
                                 long expireAfterCreatedSeconds) {
        this(dataSource,
             transactionManager,
             keepaliveService,
             checkIntervalMillis,
             expireAfterCreatedSeconds,
             SLockDefaultSettings.DEFAULT_MAX_WAITING_THREADS_PER_LOCK);
    }

    public DatabaseSLockProvider(DataSource dataSource,
                                 PlatformTransactionManager transactionManager,
                                 KeepaliveService keepaliveService,
                                 long checkIntervalMillis,
                                 long expireAfterCreatedSeconds,
                                 int maxWaitingThreadsPerLock) {
        Objects.requireNonNull(dataSource, "dataSource");
        Preconditions.checkArgument(checkIntervalMillis > 0, "checkIntervalMillis must be positive");
        Preconditions.checkArgument(expireAfterCreatedSeconds > 0, "expireAfterCreatedSeconds must be positive");
        Preconditions.checkArgument(maxWaitingThreadsPerLock > 0, "maxWaitingThreadsPerLock must be positive");

        Objects.requireNonNull(keepaliveService, "keepaliveService");
        // The check compares references, so a transaction manager over an equal but distinct
        // DataSource object is still rejected.
        DataSource transactionManagerDataSource = extractDataSourceFromTransactionManager(transactionManager);
        if (transactionManagerDataSource != dataSource) {
            throw new IllegalArgumentException(
                    String.format("transactionManager has different datasource (%s != %s)", transactionManagerDataSource, dataSource));
        }

        this.checkIntervalMillis = checkIntervalMillis;
        this.expireAfterCreatedSeconds = expireAfterCreatedSeconds;
        // Each stripe's semaphore has maxWaitingThreadsPerLock permits, which
        // SLockWaitingLimitAdapter uses to bound the callers for a lock.
        stripedSemaphores = Striped.lazyWeakSemaphore(SLockDefaultSettings.DEFAULT_MIN_SEMAPHORES_FOR_STRIPES, maxWaitingThreadsPerLock);

        this.processId = keepaliveService.getProcessId();
        this.sLockDao = new SLockDao(dataSource, transactionManager, processId);
        this.databaseSLockRetryUnlocker = new DatabaseSLockRetryUnlocker(sLockDao);
        // The keepalive inactive period in seconds becomes both the initial delay and the delay
        // between cleanups.
        this.cleanUpIntervalSeconds = keepaliveService.inactivePeriod();
        this.cleanUpScheduler = ScheduledExecutors.newSingleThreadScheduledExecutor(Threads.newThreadFactory("db-lock-cleaner"));

        this.delegateProvider = new DatabaseExpiringLocksProvider<>(new ExpiringLockDao<>(dataSource, transactionManager), checkIntervalMillis);
    }

    public static PlatformTransactionManager buildTransactionManager(DataSource dataSource) {
        return new DataSourceTransactionManager(dataSource);
    }

    private static DataSource extractDataSourceFromTransactionManager(PlatformTransactionManager transactionManager) {
        // Looks up getDataSource by name, so any transaction manager class exposing that method is
        // accepted. Reflective access or invocation failures are wrapped in
        // DataSourceExtractionException.
        Method getDataSourceMethod = ReflectionUtils.findMethod(transactionManager.getClass(), "getDataSource");

        try {
            return (DataSource) getDataSourceMethod.invoke(transactionManager);
        } catch (IllegalAccessException | InvocationTargetException e) {
            throw new DataSourceExtractionException(transactionManager, e);
        }
    }

    @Override
    public void start() {
        // With a fixed delay, the next cleanup starts one interval after the previous one
        // finishes, so runs never overlap.
        cleanUpScheduler.scheduleWithFixedDelay(this::cleanUp, cleanUpIntervalSeconds, cleanUpIntervalSeconds, TimeUnit.SECONDS);
        started = true;
        logger.info("Started database lock provider with processId = " + processId);
    }

    @Override
    public SLock getLock(String lockId) {
        CommonUtils.requireNonEmpty(lockId, "lockId");
        if (!started) {
            throw new IllegalStateException(getClass() + " is not started yet");
        }
        // A new handle is built on each call. Lock state lives in the database and the
        // thread-local map, so separate handles for the same id still see each other's locks.
        return new SLockWaitingLimitAdapter(new LockImpl(lockId), stripedSemaphores.get(lockId));
    }

    @Override
    public ExpiringLock getExpiringLock(String lockId) {
        // Expiring locks are handled wholly by delegateProvider.
        return delegateProvider.getExpiringLock(lockId);
    }

    @Override
    public void destroy() {
        logger.debug("Destroying clean up scheduler");
        // shutdownNow stops further scheduled cleanups before the retry unlocker is destroyed.
        cleanUpScheduler.shutdownNow();
        databaseSLockRetryUnlocker.destroy();
    }

    /**
     * Polls tryLock until it succeeds, sleeping checkIntervalMillis between attempts. An interrupt
     * during sleep does not abort the wait: it is recorded and restored after the lock is taken. A
     * debug line is logged at attempts 10, 20, 30 and so on.
     */
    void lock(String lockId) {
        int i = 0;
        boolean interrupted = false;
        while (!tryLock(lockId)) {
            i++;
            if ((i % 10) == 0) {
                logger.debug("can't get lock [{}] in [{}] attempts", lockId, i);
            }
            try {
                Thread.sleep(checkIntervalMillis);
            } catch (InterruptedException e) {
                logger.warn("Thread was interrupted but lock is not affected by interruption");
                interrupted = true;
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Timed variant. Attempts repeat until the elapsed nanoTime reaches the timeout, and each
     * sleep is capped at the smaller of the timeout and the check interval. For example, with time
     * = 3 s and an interval of 1 s, attempts happen near 0, 1 and 2 s. Unlike lock, an
     * InterruptedException from the sleep propagates to the caller.
     */
    boolean tryLock(String lockId, long time, TimeUnit unit) throws InterruptedException {
        long startNanos = System.nanoTime();
        while (System.nanoTime() - startNanos < unit.toNanos(time)) {
            if (tryLock(lockId)) {
                return true;
            }
            Thread.sleep(Math.min(unit.toMillis(time), checkIntervalMillis));
        }

        return false;
    }

    boolean tryLock(String lockId) {
        boolean gotLock = tryLockInternal(lockId);
        if (gotLock) {
            logger.debug("lock acquired [{}]", lockId);
        }
        return gotLock;
    }

    /**
     * The select and insert run as separate DAO calls, so two callers can both see no row; the
     * unique insert decides which of them wins.
     */
    private boolean tryLockInternal(String lockId) {
        PersistedLock lock = sLockDao.selectLock(lockId);

        if (lock == null) {
            return createLock(lockId);
        } else {
            // Ownership is judged only from this thread's map, not from the row's contents.
            if (isHeldByCurrentThread(lock)) {
                grabByCurrentThread(lock);
                return true;
            }

            // When the row belongs to someone else, the locks this thread already holds are logged
            // at debug level before returning false.
            logOtherHeldLocks();
        }

        return false;
    }

    boolean isLocked(String lockId) {
        return sLockDao.isLocked(lockId);
    }

    private boolean createLock(String lockId) {
        try {
            PersistedLock persistedLock = sLockDao.insertLock(lockId);
            grabByCurrentThread(persistedLock);
            return true;
        } catch (DataIntegrityViolationException ex) {
            logger.debug("race condition on insert");
            return false;
        }
    }

    private void grabByCurrentThread(PersistedLock persistedLock) {
        // The SLockInfo is created on the first grab and keeps the row's creation date. Each
        // re-entry only increments the count, so lock, lock gives a count of 2, which needs two
        // unlock calls.
        SLockInfo lockInfo = heldLocks.get().computeIfAbsent(persistedLock.getLockId(), id -> new SLockInfo(persistedLock));
        lockInfo.reentrantCount.incrementAndGet();
    }

    private boolean isHeldByCurrentThread(PersistedLock lock) {
        return heldLocks.get().containsKey(lock.getLockId());
    }

    private void logOtherHeldLocks() {
        if (!heldLocks.get().isEmpty()) {
            logger.debug("Other held locks: [{}]",
                         heldLocks.get()
                                 .entrySet()
                                 .stream()
                                 .map(threadLocalItem -> {
                                     String lockId = threadLocalItem.getKey();
                                     int reentrantCount = threadLocalItem.getValue().reentrantCount.get();
                                     // Produces entries such as "a:2" joined with ";", for example
                                     // "a:2;b:1".
                                     return lockId + ":" + reentrantCount;
                                 })
                                 .collect(Collectors.joining(";")));
        }
    }

    /**
     * Throws IllegalMonitorStateException when this thread holds no entry for the id. The database
     * row is touched only when the count drops to zero.
     */
    void unlock(String lockId) {
        SLockInfo lockInfo = heldLocks.get().get(lockId);

        if (lockInfo == null) {
            throw new IllegalMonitorStateException("Lock id = " + lockId + " is not held by this thread");
        }

        if (lockInfo.reentrantCount.decrementAndGet() == 0) {
            // The thread-local entry is removed before the delete, so this thread stops counting
            // as holder even if the delete fails.
            heldLocks.get().remove(lockId);
            boolean deleted = false;
            try {
                deleted = sLockDao.deleteLock(lockId);
                if (!deleted) {
                    logger.error(String.format("Can't release lockId = %s, processId = %s", lockId, processId));
                } else {
                    logger.debug("lock released [{}]", lockId);
                }
            } catch (Exception ex) {
                logger.warn(String.format("Exception while releasing lockId = %s, processId = %s", lockId, processId), ex);

                // The retry hand-off runs on the common ForkJoinPool (the runAsync default), so
                // unlock returns without waiting for it. The row's creation date is passed along
                // with the id.
                CompletableFuture.runAsync(() -> databaseSLockRetryUnlocker.putLockToRetryUnlocker(lockId, lockInfo.createdDate))
                        .exceptionally(throwable -> {
                            logger.error("Unexpected exception due async putting lockId = {} to retry-unlocker", lockId, throwable);
                            return null;
                        });
            }
        }
    }

    /**
     * Both stores are cleaned with the same age limit, expireAfterCreatedSeconds.
     */
    private void cleanUp() {
        Duration expireDuration = Duration.of(expireAfterCreatedSeconds, ChronoUnit.SECONDS);
        sLockDao.removeLocks(expireDuration);
        delegateProvider.cleanUpOld(expireDuration);
    }

    /**
     * Handle that only carries the id and forwards each call to the outer provider. All state
     * lives in the provider and the database.
     */
    class LockImpl implements SLock {

        protected final String lockId;

        LockImpl(String lockId) {
            this.lockId = lockId;
        }

        @Override
        public void lock() {
            DatabaseSLockProvider.this.lock(lockId);
        }

        @Override
        public boolean tryLock() {
            return DatabaseSLockProvider.this.tryLock(lockId);
        }

        @Override
        public boolean tryLock(long time, TimeUnit unit) throws InterruptedException {
            Objects.requireNonNull(unit, "unit");
            return DatabaseSLockProvider.this.tryLock(lockId, time, unit);
        }

        @Override
        public void unlock() {
            DatabaseSLockProvider.this.unlock(lockId);
        }

        @Override
        public boolean isLocked() {
            return DatabaseSLockProvider.this.isLocked(lockId);
        }

        @Override
        public String getLockId() {
            return lockId;
        }
    }

    /**
     * Per-thread record of one held lock: the reentrant count, and the row's creation date for the
     * retry unlocker.
     */
    private class SLockInfo {
        private final AtomicInteger reentrantCount = new AtomicInteger(0);
        private final Date createdDate;

        private SLockInfo(PersistedLock lock) {
            Objects.requireNonNull(lock, "PersistedLock is mandatory");
            this.createdDate = lock.getCreatedDate();
        }
    }
}
