/*
 * Implements expiring distributed locks on top of a LockDao, with one stored row per lock id. Each
 * handle from getExpiringLock gets its own random instance id, and lock(ttl) polls the DAO until
 * it gets a row in state LOCKED for that id, sleeping checkIntervalMillis between attempts. unlock
 * checks that the stored creator id still matches the handle before releasing the row. cleanUpOld
 * purges long-expired rows.
 */
package ru.prirario.commons.cluster.lock.async;

import com.google.common.base.MoreObjects;

import java.time.Duration;
import java.time.Instant;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.Assert;

import ru.prirario.commons.cluster.lock.ExpiringLock;
import ru.prirario.commons.cluster.lock.ExpiringLockProvider;
import ru.prirario.commons.cluster.lock.database.LockDao;
import ru.prirario.commons.util.UUIDGenerator;

/**
 * lockId should be unique in whole DB on any lockDao
 */
public class DatabaseExpiringLocksProvider<T extends ExpiringPersistedLockInternal> implements ExpiringLockProvider {

    private static final Logger logger = LoggerFactory.getLogger(DatabaseExpiringLocksProvider.class);
    private final LockDao<T, ExpiringLockImpl> lockDao;
    /**
     * Pause between failed acquisition attempts, passed straight to Thread.sleep.
     */
    private final long checkIntervalMillis;

    /**
     * @param asyncLockDao       use ExpiringLockDao
     * @param checkIntervalMillis try to acquire lock again after this interval
     */
    public DatabaseExpiringLocksProvider(LockDao<T, ExpiringLockImpl> asyncLockDao,
                                         long checkIntervalMillis) {
        this.checkIntervalMillis = checkIntervalMillis;
        this.lockDao = asyncLockDao;
    }

    /**
     * @param lockId     unique name of the lock
     * @return {@link ExpiringLock}
     */
    @Override
    public ExpiringLock getExpiringLock(@NotNull String lockId) {
        // Each call builds a fresh handle with a new uid, so two handles for the same id are
        // separate owners and cannot release each other's lock.
        return new ExpiringLockImpl(lockId, this);
    }

    private boolean isLocked(ExpiringLockImpl lock) {
        // Reports the database state for the id, whichever handle owns it.
        return lockDao.isLocked(lock.getLockId());
    }

    /**
     * Releases only if the row still carries this handle's uid. A different creator means the lock
     * expired and another instance took it, so an IllegalArgumentException is thrown. An already
     * UNLOCKED row makes this a no-op, and a missing row is only logged.
     */
    void cleanUp(ExpiringLockImpl lock) {
        T pLock = lockDao.selectLock(lock.getLockId());
        if (pLock == null) {
            logger.error("critical situation, attention!!! Tried to unlock old cleaned distributed lock! {}", lock);
            return;
        }

        if (lock.getInstanceId().equals(pLock.getCreatorUid())) {
            if (pLock.getState().equals(PersistedExpiringLock.LockState.UNLOCKED)) {
                return;
            }

            // The lock expired but is still ours, so the release goes ahead and a warning is
            // logged.
            if (pLock.getExpireTime() < Instant.now().toEpochMilli()) {
                logger.warn("unlock lock after expire time need investigation! timeout setup {}", lock.getLockId());
            }

            boolean lockDeleted = lockDao.deleteLock(lock.getLockId());
            if (!lockDeleted) {
                logger.warn("race condition in using async lock try to delete already deleted lock");
            }
        } else {
            throw new IllegalArgumentException("cannot unlock relocked lock need revert transaction: " + lock);
        }
    }

    void lock(ExpiringLockImpl lockInstance) {
        boolean interrupted = false;
        // Retries without limit; a null DAO result after a database error also counts as a failed
        // attempt.
        while (!lockAttempt(lockInstance)) {
            try {
                Thread.sleep(checkIntervalMillis);
            } catch (InterruptedException e) {
                // Interruption does not stop the wait; the flag is remembered and set again once
                // the lock is held, so callers still see it.
                logger.warn("Thread was interrupted but lock is not affected by interruption");
                interrupted = true;
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Succeeds only when the DAO returns a row in state LOCKED; a row in any other state means
     * another holder won.
     */
    private boolean lockAttempt(ExpiringLockImpl asyncLock) {
        T persistedLock = lockDao.insertLock(asyncLock);
        if (persistedLock != null) {
            if (PersistedExpiringLock.LockState.LOCKED == persistedLock.getState()) {
                logger.trace("call insert pLock {} expiring: {}, now: {}, pstate {}", persistedLock.hashCode(),
                        persistedLock.getExpireTime(), Instant.now().toEpochMilli(), persistedLock.getState());
                return true;
            } else {
                logger.trace("call insert pLock but cannot lock it {} expiring: {}, now: {}, pstate {}", persistedLock.hashCode(),
                        persistedLock.getExpireTime(), Instant.now().toEpochMilli(), persistedLock.getState());
            }
        }

        return false;
    }

    /**
     * @param createdDateExpiration remove locks that expired more than this duration ago
     */
    public void cleanUpOld(@NotNull Duration createdDateExpiration) {
        try {
            // Exceptions are logged and swallowed, so cleanup failures never reach the caller.
            lockDao.removeLocks(createdDateExpiration);
        } catch (Exception e) {
            logger.error("error on remove async locks", e);
        }
    }

    public static class ExpiringLockImpl implements ExpiringLock, DistributedExpiringLockModelInternal {

        /**
         * Marks this handle as the row's creator; on unlock it is compared with the stored creator
         * uid.
         */
        private final String uid = UUIDGenerator.uuid();
        private final String lockId;
        private final DatabaseExpiringLocksProvider asyncLocksProvider;
        /**
         * Set by lock and null before then; the DAO reads it through getPeriod to compute the
         * expire time.
         */
        private Duration ttl;

        ExpiringLockImpl(String lockId, DatabaseExpiringLocksProvider asyncLocksProvider) {
            this.lockId = lockId;
            this.asyncLocksProvider = asyncLocksProvider;
        }

        @Override
        public void lock(@NotNull Duration ttl) {
            // Rejects a zero or negative ttl, because the expire time is now plus ttl and would
            // already have passed.
            Assert.isTrue(!ttl.isZero() && !ttl.isNegative(), "expireTime must be set");
            this.ttl = ttl;
            asyncLocksProvider.lock(this);
        }

        @Override
        public Duration getPeriod() {
            return ttl;
        }

        @Override
        public void unlock() {
            asyncLocksProvider.cleanUp(this);
        }

        @Override
        public boolean isLocked() {
            return asyncLocksProvider.isLocked(this);
        }

        public String getLockId() {
            return lockId;
        }

        @Override
        public String getInstanceId() {
            return uid;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            ExpiringLockImpl asyncLock = (ExpiringLockImpl) o;
            // Equality includes the per-handle uid, so only the same handle equals itself in
            // practice.
            return Objects.equals(uid, asyncLock.uid) &&
                    Objects.equals(lockId, asyncLock.lockId);
        }

        @Override
        public int hashCode() {
            return Objects.hash(uid, lockId);
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this)
                    .add("uid", uid)
                    .add("lockId", lockId)
                    .add("asyncLocksProvider", asyncLocksProvider)
                    .add("ttl", ttl)
                    .toString();
        }
    }

}
