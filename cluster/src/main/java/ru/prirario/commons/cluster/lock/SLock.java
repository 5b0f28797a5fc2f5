package ru.prirario.commons.cluster.lock;

import java.util.concurrent.TimeUnit;

/**
 * Cluster-wide lock named by a string id; pair every successful lock or tryLock with unlock in a
 * finally block.
 */
public interface SLock {

    /**
     * synchronously get lock, waiting until it is obtained
     * <p>
     * {@link SLockWaitingLimitException} thrown if there are no enough resources
     * in current lock provider to start waiting
     * <p>
     */
    void lock();

    /**
     * get lock if possible, without waiting
     *
     * @return true if you are lucky to obtain lock,
     * else false
     */
    boolean tryLock();

    /**
     * synchronous waiting in current thread during specific period
     * {@link SLockWaitingLimitException} thrown if there are no enough resources
     * in current lock provider to start waiting
     *
     * @return true if you are lucky to obtain lock,
     * else false
     */
    boolean tryLock(long waitTime, TimeUnit timeUnit) throws InterruptedException;

    /**
     * unlock() should be called at finally blocks of your code
     */
    void unlock();

    boolean isLocked();

    /**
     * Identifier the lock was obtained for; the waiting-limit adapter keys its per-thread slot
     * counters by it.
     */
    String getLockId();

}
