/*
 * Wraps another SLock so that lock() and the timed tryLock() must first win a permit from a shared
 * Semaphore, failing at once with SLockWaitingLimitException when none is free. The permit is held
 * only while the inner call waits and is returned in a finally block, so it caps concurrent
 * waiters, not holders. A per-thread counter keyed by lock id lets nested waits on the same thread
 * reuse the permit they already hold.
 */
package ru.prirario.commons.cluster.lock;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * This decorator adds a possibility to limit the waiting threads for one lockid
 */
class SLockWaitingLimitAdapter implements SLock {

    /**
     * Static, so shared by every adapter: for each thread, maps lock id to the number of nested
     * waits that thread has open.
     */
    private static final ThreadLocal<Map<String, AtomicInteger>> reentrantSemaphores = ThreadLocal.withInitial(HashMap::new);
    private final Semaphore waitingSlot;
    protected final SLock slock;

    SLockWaitingLimitAdapter(SLock slock, Semaphore semaphore) {
        Objects.requireNonNull(slock, "SLockLimitAdapter must have not null slock");
        Objects.requireNonNull(semaphore, "SLockLimitAdapter must have not null semaphore");
        this.slock = slock;
        this.waitingSlot = semaphore;
    }

    @Override
    public void lock() {
        final boolean failed = !tryAcquireWaitingSlot(slock.getLockId());
        if (failed) {
            throw new SLockWaitingLimitException("Thread waiting limit exceeded!");
        }

        try {
            slock.lock();
        } finally {
            // Runs even if the inner lock throws, so a failed wait never leaks the permit.
            releaseWaitingSlot(slock.getLockId());
        }
    }

    @Override
    public boolean tryLock(long time, TimeUnit unit) throws InterruptedException {
        final boolean failed = !tryAcquireWaitingSlot(slock.getLockId());
        if (failed) {
            throw new SLockWaitingLimitException("Thread waiting limit exceeded!");
        }

        try {
            return slock.tryLock(time, unit);
        } finally {
            releaseWaitingSlot(slock.getLockId());
        }
    }

    @Override
    public boolean tryLock() {
        // A non-waiting attempt, so it takes no waiting slot.
        return slock.tryLock();
    }

    @Override
    public void unlock() {
        slock.unlock();
    }

    @Override
    public boolean isLocked() {
        return slock.isLocked();
    }

    @Override
    public String getLockId() {
        return slock.getLockId();
    }

    boolean tryAcquireWaitingSlot(String lockId) {
        final AtomicInteger reentrantCounter = reentrantSemaphores.get().computeIfAbsent(lockId, s -> new AtomicInteger(0));
        int currentCounter = reentrantCounter.get();
        // This thread already holds a slot for this id, so the nested call is counted without
        // touching the semaphore.
        if (currentCounter > 0) {
            reentrantCounter.incrementAndGet();
            return true;
        } else {
            // Non-blocking: with all permits taken it returns false at once, and the caller throws
            // instead of queueing.
            boolean success = waitingSlot.tryAcquire();
            if (success) {
                reentrantCounter.incrementAndGet();
            }

            return success;
        }
    }

    void releaseWaitingSlot(String lockId) {
        final AtomicInteger reentrantCounter = reentrantSemaphores.get().get(lockId);
        if (reentrantCounter == null) {
            throw new IllegalMonitorStateException("Lock id = " + lockId + " has no reentrant waiting slot counter");
        }

        // Only the outermost release returns the permit; e.g. two nested waits go from 2 to 1
        // (kept), then from 1 to 0 (released).
        if (reentrantCounter.decrementAndGet() == 0) {
            waitingSlot.release();
            reentrantSemaphores.get().remove(lockId);
        }

        // Drops the thread's map once it is empty so pooled threads do not keep it.
        if (reentrantSemaphores.get().size() == 0) {
            reentrantSemaphores.remove();
        }
    }

    /**
     * @return inner Slock object
     */
    @Deprecated
    public SLock getSLockInstance() {
        return slock;
    }

}
