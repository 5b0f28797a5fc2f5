/*
 * Provides both lock kinds inside a single JVM. Plain locks are ReentrantLock handles cached per
 * id in locksMap, so every getLock call for an id returns the same adapter. An hourly task drops
 * entries older than six hours that are neither held nor awaited. Expiring locks are new
 * AsyncLockImpl objects on each call; they coordinate through the shared expireLocksMap, which
 * stores the instance that currently owns an id. That ownership counts only until unlock or until
 * ttl has passed since the owner's createdDate. start must run before either getter.
 */
package ru.prirario.commons.cluster.lock;

import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.Striped;

import java.time.Duration;
import java.time.Instant;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.prirario.commons.util.CommonUtils;
import ru.prirario.commons.util.ScheduledExecutors;
import ru.prirario.commons.util.Threads;

/**
 * Local simple lock provider.
 *
 * In memory.
 *
 * Note: should be initialized via defined constructor's parameters.
 *
 */
public class InMemorySLockProvider implements SLockProvider, ExpiringLockProvider {

    private static final int CLEAN_UP_INTERVAL_HOURS = 1;

    /**
     * 6 * 60 * 60 * 1000 = 21,600,000 ms, which is six hours and fits in an int.
     */
    private static final int LOCK_LIFETIME_MILLIS = 6 * 60 * 60 * 1000;

    /**
     * Sleep between acquisition attempts while an expiring lock waits.
     */
    private static final long LOCK_CHECK_INTERVAL_MILLIS = 10;

    private static final Logger logger = LoggerFactory.getLogger(InMemorySLockProvider.class);

    /**
     * Caching matters: without it, two getLock calls for one id would create two independent
     * ReentrantLocks, and both callers could lock at once.
     */
    private final ConcurrentMap<String, SLockWaitingLimitAdapter> locksMap;
    /**
     * Maps each id to the AsyncLockImpl that last took it. unlock removes the entry, and an
     * expired entry is replaced by the next instance that locks.
     */
    private final ConcurrentMap<String, AsyncLockImpl> expireLocksMap;
    private final ScheduledExecutorService cleanUpScheduler;
    private final Striped<Semaphore> stripedSemaphores;

    private volatile boolean started = false;

    @Deprecated
    public InMemorySLockProvider() {
        this(SLockDefaultSettings.DEFAULT_MAX_WAITING_THREADS_PER_LOCK);
    }

    public InMemorySLockProvider(int maxWaitingThreadsPerLock) {
        Preconditions.checkArgument(maxWaitingThreadsPerLock > 0,
                      "maxWaitingThreadsPerLock must be positive");
        this.locksMap = new ConcurrentHashMap<>();
        this.expireLocksMap = new ConcurrentHashMap<>();
        this.stripedSemaphores = Striped.lazyWeakSemaphore(SLockDefaultSettings.DEFAULT_MIN_SEMAPHORES_FOR_STRIPES, maxWaitingThreadsPerLock);
        this.cleanUpScheduler = ScheduledExecutors.newSingleThreadScheduledExecutor(Threads.newThreadFactory("in-memory-lock-cleaner"));
    }

    @Override
    public void start() {
        // The first cleanup runs one hour after start, and each later run starts one hour after
        // the previous one ends.
        cleanUpScheduler.scheduleWithFixedDelay(this::cleanUp, CLEAN_UP_INTERVAL_HOURS, CLEAN_UP_INTERVAL_HOURS, TimeUnit.HOURS);
        started = true;
    }

    @Override
    public void destroy() {
        cleanUpScheduler.shutdownNow();
    }

    @Override
    public SLock getLock(final String lockId) {
        CommonUtils.requireNonEmpty(lockId, "lockId");
        if (!started) {
            throw new IllegalStateException(getClass() + " is not started yet");
        }
        // computeIfAbsent is atomic per key, so concurrent first calls for the same id share a
        // single adapter.
        return locksMap.computeIfAbsent(lockId,
                                        name -> new SLockWaitingLimitAdapter(new LockImpl(lockId), stripedSemaphores.get(lockId)));

    }


    @Override
    public ExpiringLock getExpiringLock(String lockId) {
        CommonUtils.requireNonEmpty(lockId, "lockId");
        if (!started) {
            throw new IllegalStateException(getClass() + " is not started yet");
        }
        // A fresh instance is built on each call. Ownership is decided by identity in
        // expireLocksMap, so only the instance that locked can unlock.
        return new ExpiringSLockWaitingLimitAdapter(new AsyncLockImpl(lockId, expireLocksMap), stripedSemaphores.get(lockId));
    }

    private void cleanUp() {
        Iterator<Map.Entry<String, SLockWaitingLimitAdapter>> iterator = locksMap.entrySet().iterator();
        // The loop also stops when the thread is interrupted, as happens when destroy calls
        // shutdownNow.
        while (iterator.hasNext() && !Thread.currentThread().isInterrupted()) {
            // The cast holds because getLock is the only writer of locksMap and always wraps a
            // LockImpl.
            LockImpl inMemoryLockImpl = (LockImpl) iterator.next().getValue().getSLockInstance();
            long createdTimeMillis = inMemoryLockImpl.getCreatedDate().getTime();
            // a held or awaited lock stays: a new one under the same id would let two threads hold it
            if (createdTimeMillis < (System.currentTimeMillis() - LOCK_LIFETIME_MILLIS)
                    && !inMemoryLockImpl.lock.isLocked() && !inMemoryLockImpl.lock.hasQueuedThreads()) {
                iterator.remove();
            }
        }
    }

    static class LockImpl implements SLock {
        protected final String lockId;
        protected final ReentrantLock lock = new ReentrantLock();
        /**
         * For plain locks this is the creation time used by cleanUp. AsyncLockImpl resets it on
         * each attempt and uses it as the start of the ttl window.
         */
        protected Instant createdDate = Instant.now();

        public LockImpl(String lockId) {
            this.lockId = lockId;
        }

        @Override
        public void lock() {
            lock.lock();
        }

        @Override
        public boolean tryLock() {
            return lock.tryLock();
        }

        @Override
        public boolean tryLock(long time, TimeUnit unit) throws InterruptedException {
            Objects.requireNonNull(unit, "unit");
            return lock.tryLock(time, unit);
        }

        @Override
        public void unlock() {
            lock.unlock();
        }

        @Override
        public boolean isLocked() {
            return lock.isLocked();
        }

        /**
         * Converts to Date for the millisecond age check in cleanUp.
         */
        public Date getCreatedDate() {
            return Date.from(createdDate);
        }

        @Override
        public String getLockId() {
            return lockId;
        }
    }

    /**
     * Expiry is logical only: the previous owner's ReentrantLock can stay held. Once its ttl has
     * passed, isLocked reports the id as free and another instance replaces it in the cache,
     * taking its own ReentrantLock.
     */
    static class AsyncLockImpl extends LockImpl implements ExpiringLock {
        private Duration ttl;
        private ConcurrentMap<String, AsyncLockImpl> cache;

        public AsyncLockImpl(String lockId, ConcurrentMap<String, AsyncLockImpl> cache) {
            super(lockId);
            this.cache =  cache;
        }

        @Override
        public void lock(Duration expireTime) {
            // ttl and createdDate are set on this instance before waiting, because other instances
            // read them through the cache in isLocked.
            ttl = expireTime;
            createdDate = Instant.now();
            lock();
        }

        @Override
        public void lock() {
            // wait until the lock is unlocked or expired, as the database and Hazelcast expiring locks do
            boolean interrupted = false;
            // Loops until this instance is the cached owner. createdDate is refreshed on each
            // attempt, so the ttl runs from the successful attempt. For example, with a 5 s ttl
            // and 2 s of waiting, the lock expires 5 s after it is taken, not 3 s.
            while (cache.get(lockId) != this) {
                createdDate = Instant.now();
                lockAttempt();
                if (cache.get(lockId) != this) {
                    try {
                        Thread.sleep(LOCK_CHECK_INTERVAL_MILLIS);
                    } catch (InterruptedException e) {
                        logger.warn("Thread was interrupted but lock is not affected by interruption");
                        interrupted = true;
                    }
                }
            }
            // An interrupt during the sleeps is restored only after the lock is taken, as in the
            // database provider.
            if (interrupted) {
                Thread.currentThread().interrupt();
            }
        }

        private void lockAttempt() {
            AsyncLockImpl asyncLock;
            // first check in some region without lock
            if ((asyncLock = cache.get(lockId)) != null) {
                // if lock expired, try get lock
                if (!asyncLock.isLocked()) {
                    // lock critical race-condition region
                    synchronized (cache) {
                        // The entry is read again under the monitor, because another thread may
                        // have replaced or removed it after the unsynchronized read. If the entry
                        // is now null, neither condition holds and the outer loop tries again.
                        AsyncLockImpl asyncLockAfterSync = cache.get(lockId);
                        // if lock still the same or still expired, renewing lock
                        if ((asyncLockAfterSync == asyncLock) ||
                                ((asyncLockAfterSync != null) && !asyncLockAfterSync.isLocked())) {
                            // Becoming the cached entry makes this instance the owner. super.lock
                            // takes this instance's own ReentrantLock, which is separate from the
                            // previous owner's.
                            cache.put(lockId, this);
                            super.lock();
                            logger.trace("renew asyncLock:{} to {} expiring: {}, now: {}",
                                    asyncLock.hashCode(), hashCode(),
                                    createdDate.plus(ttl), Instant.now());
                        }
                    }
                }
            } else {
                synchronized (cache) {
                    logger.trace("add asyncLock:{} expiring: {}, now: {}",
                            hashCode(),
                            createdDate.plus(ttl), Instant.now());
                    // putIfAbsent keeps an entry that another thread inserted after the
                    // unsynchronized check. The outer loop then sees this instance is not the
                    // owner and tries again.
                    cache.putIfAbsent(lockId, this);
                    super.lock();
                }
            }
        }

        @Override
        public void unlock() {
            // Unlocking through a non-owning instance, or an IllegalMonitorStateException from the
            // ReentrantLock, both surface as IllegalArgumentException.
            try {
                AsyncLockImpl asyncLock;
                // first check in some region without lock check
                if ((asyncLock = cache.get(lockId)) != null) {
                    synchronized (cache) {
                        AsyncLockImpl asyncLockAfterSync = cache.get(lockId);
                        // if we try unlock from other instance throw error
                        if ((asyncLockAfterSync != this)) {
                            throw new IllegalArgumentException("cannot unlock lock from wrong instance");
                        }
                        // This is the overridden, expiry-aware isLocked, so an owner whose ttl has
                        // passed skips both the removal and the release.
                        if (asyncLockAfterSync.isLocked()) {
                            cache.remove(lockId);
                            // When asyncLock is this instance, the overridden unlock runs again.
                            // With the entry already removed it takes the else branch and releases
                            // the ReentrantLock; the monitor is reentrant, so the nested call does
                            // not block.
                            asyncLock.unlock();
                        }
                    }
                } else {
                    super.unlock();
                }
            } catch (IllegalMonitorStateException e) {
                throw new IllegalArgumentException(e);
            }
        }

        public Duration getTtl() {
            return ttl;
        }

        @Override
        public boolean isLocked() {
            // Reads the cached owner rather than this instance, so every instance for an id gives
            // the same answer. An owner that locked at time t with a 30 s ttl reports locked until
            // t + 30 s, and unlocked afterwards even though its ReentrantLock may still be held.
            AsyncLockImpl asyncLock = cache.get(lockId);
            Instant plus = null;
            Instant now = Instant.now();
            if (asyncLock != null) {
                plus = asyncLock.createdDate.plus(asyncLock.getTtl());
                logger.trace("call isLOcked from lock:{} asyncLock:{} locked; {} expiring: {}, now: {}",
                        hashCode(), asyncLock.hashCode(), asyncLock.lock.isLocked(), plus, now);
            }
            // locked only if cached lock is held and not expired
            return (asyncLock != null) && (asyncLock.lock.isLocked()) && (plus.isAfter(now));
        }
    }
}
