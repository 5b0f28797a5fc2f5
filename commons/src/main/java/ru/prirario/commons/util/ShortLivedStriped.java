/*
 * Hands out Guava striped locks keyed by a string id from a fixed number of stripes, so different
 * ids can share a stripe and block each other. lock(id) first tries to take the lock at once, then
 * waits up to 15 seconds. It throws IllegalStateException on timeout or interruption. The caller
 * owns the returned lock and must unlock it.
 */
package ru.prirario.commons.util;

import com.google.common.util.concurrent.Striped;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Используется для аквайринга локов, когда их надо отпустить сам процесс
 */
public class ShortLivedStriped {

    private static final Logger logger = LoggerFactory.getLogger(ShortLivedStriped.class);

    public static final int TRY_LOCK_SECONDS = 15;

    private Striped<Lock> locks;

    private String lockedProcessName;

    private ShortLivedStriped(int stripes, String lockedProcessName) {
        this.locks = Striped.lock(stripes);
        this.lockedProcessName = lockedProcessName;
    }

    /**
     * Static factory; the instance method lock(String) is the one that acquires locks.
     */
    public static ShortLivedStriped lock(int stripes, String lockedProcessName) {
        return new ShortLivedStriped(stripes, lockedProcessName);
    }

    public Lock lock(String lockId) {
        final Lock lock = locks.get(lockId);
        // The identity hash tells in the logs which stripe was taken, since ids sharing a stripe
        // share a lock.
        final String lockHashCode = System.identityHashCode(lock) + "";
        logger.debug("Acquire lock [{}] for {}, lockId = {}", lockHashCode, lockedProcessName, lockId);
        try {
            // The immediate attempt succeeds without waiting when the stripe is free; only a busy
            // stripe produces the info log and the timed wait.
            if (!lock.tryLock()) {
                logger.info("Can't immediately acquire lock [{}] for {}, lockId = {}", lockHashCode, lockedProcessName, lockId);
                // Waits at most TRY_LOCK_SECONDS; a timeout becomes IllegalStateException, so
                // callers never receive an unheld lock.
                if (!lock.tryLock(TRY_LOCK_SECONDS, TimeUnit.SECONDS))
                    throw new IllegalStateException("Can't acquire lock for " + lockedProcessName + " in time");
            }
            return lock;
        } catch (InterruptedException e) {
            throw new IllegalStateException("Can't acquire lock for " + lockedProcessName, e);
        }
    }
}
