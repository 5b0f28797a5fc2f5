package ru.prirario.commons.cluster.lock;

import java.time.Duration;
import java.util.concurrent.Semaphore;

import org.jetbrains.annotations.NotNull;

/**
 * Inner-use ONLY
 *
 * Adapter applies waiting threads' limits to delegate wrapped slock.
 */
class ExpiringSLockWaitingLimitAdapter extends SLockWaitingLimitAdapter implements ExpiringLock {

    /**
     * Creates new adapter
     *
     * @param slock - wrapped slock instance
     * @param semaphore - semaphore instance for waiting threads' limiting
     */
    ExpiringSLockWaitingLimitAdapter(ExpiringLock slock, Semaphore semaphore) {
        // The cast requires the wrapped lock to also implement SLock, or construction throws
        // ClassCastException.
        super((SLock)slock, semaphore);
    }

    @Override
    public void lock(@NotNull Duration ttl) {
        boolean failed =  !tryAcquireWaitingSlot(slock.getLockId());
        if (failed) {
            throw new SLockWaitingLimitException("Thread waiting limit exceeded!");
        }

        try {
            ((ExpiringLock)slock).lock(ttl);
        } finally {
            // The slot is freed whether lock returns or throws, so only waiting threads are
            // counted and no slot leaks.
            releaseWaitingSlot(slock.getLockId());
        }
    }
}
