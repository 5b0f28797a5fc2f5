/*
 * Implements both lock kinds on the per-key locks of a Hazelcast IMap, so all lock state is kept
 * by the map. getLock and getExpiringLock create a new handle on each call. Each handle is wrapped
 * in a waiting-limit adapter whose semaphore comes from a striped pool keyed by lock id. start and
 * destroy do nothing, because the map is supplied from outside and not managed here.
 */
package ru.prirario.commons.cluster.lock;

import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.Striped;
import com.hazelcast.core.IMap;

import java.time.Duration;
import java.util.Objects;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import ru.prirario.commons.util.CommonUtils;

/**
 * Hazelcast simple lock provider.
 *
 * Note: should be initialized via defined constructor's parameters.
 *
 */
public class HazelcastSLockProvider implements SLockProvider, ExpiringLockProvider {

    private final IMap<String, String> lockMap;
    /**
     * Ids that hash to the same stripe share one semaphore, so their waiting limits are combined.
     */
    private final Striped<Semaphore> stripedSemaphores;

    @Deprecated
    public HazelcastSLockProvider(IMap<String, String> lockMap) {
        this(lockMap, SLockDefaultSettings.DEFAULT_MAX_WAITING_THREADS_PER_LOCK);
    }

    public HazelcastSLockProvider(IMap<String, String> lockMap, int maxWaitingThreadsPerLock) {
        Preconditions.checkArgument(maxWaitingThreadsPerLock > 0,
                      "maxWaitingThreadsPerLock must be positive");

        this.lockMap = Objects.requireNonNull(lockMap, "lockMap");
        // Each stripe's semaphore allows maxWaitingThreadsPerLock callers at once.
        this.stripedSemaphores = Striped.lazyWeakSemaphore(SLockDefaultSettings.DEFAULT_MIN_SEMAPHORES_FOR_STRIPES, maxWaitingThreadsPerLock);
    }

    @Override
    public SLock getLock(String lockId) {
        CommonUtils.requireNonEmpty(lockId, "lockId");
        return new SLockWaitingLimitAdapter(new LockImpl(lockMap, lockId), stripedSemaphores.get(lockId));
    }

    @Override
    public ExpiringLock getExpiringLock(String lockId) {
        CommonUtils.requireNonEmpty(lockId, "lockId");
        return new ExpiringSLockWaitingLimitAdapter(new AsyncLockImpl(lockMap, lockId), stripedSemaphores.get(lockId));
    }

    @Override
    public void start() {
        // do nothing
    }

    @Override
    public void destroy() {
        // do nothing
    }

    /**
     * Forwards every call to the IMap lock on key. Hazelcast map locks are reentrant and owned by
     * the calling thread, so a new handle for the same id acts on the same lock.
     */
    static class LockImpl implements SLock {

        protected final IMap<String, String> locks;
        protected final String key;

        LockImpl(IMap<String, String> locks, String lockId) {
            this.locks = Objects.requireNonNull(locks, "locks");
            this.key = lockId;
        }

        @Override
        public void lock() {
            locks.lock(key);
        }

        @Override
        public boolean tryLock() {
            return locks.tryLock(key);
        }

        @Override
        public boolean tryLock(long time, TimeUnit unit) throws InterruptedException {
            Objects.requireNonNull(unit, "unit");
            return locks.tryLock(key, time, unit);
        }

        @Override
        public void unlock() {
            locks.unlock(key);
        }

        @Override
        public boolean isLocked() {
            return locks.isLocked(key);
        }

        @Override
        public String getLockId() {
            return key;
        }
    }

    /**
     * Expiring variant that uses a Hazelcast lease instead of tracking expiry itself.
     */
    static class AsyncLockImpl extends LockImpl implements ExpiringLock {

        AsyncLockImpl(IMap<String, String> locks, String key) {
            super(locks,key);
        }

        @Override
        public void lock(Duration duration) {
            // The lease is given in milliseconds, for example 90 s becomes 90000. Hazelcast
            // releases the key once the lease ends, even without an unlock call.
            locks.lock(key, duration.toMillis(), TimeUnit.MILLISECONDS);
        }
    }
}
