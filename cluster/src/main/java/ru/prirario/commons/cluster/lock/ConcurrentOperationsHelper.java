package ru.prirario.commons.cluster.lock;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs a job under an SLock taken from the provider. Every path that gets the lock releases it in
 * launchAndUnlock, whatever the job does.
 */
public class ConcurrentOperationsHelper {
    private static final Logger logger = LoggerFactory.getLogger(ConcurrentOperationsHelper.class);

    private SLockProvider lockProvider;

    public ConcurrentOperationsHelper(SLockProvider lockProvider) {
        this.lockProvider = lockProvider;
    }

    /**
     * Потоки выполняющие эту операцию будут ожидать в случае уже выполняемой операции.
     * При этом предусматривается возможность гарантировано выполнить эту операцию в течение
     * допустимого времени (допустимо для онлайна)
     */
    public <T> T doOnlineSyncOperation(Callable<T> job, String lockId) {
        // The fallback always throws. Failing to get the lock within 2 minutes therefore surfaces
        // as a RuntimeException that names the lockId.
        return doSyncOperation(
            job,
            ()-> {throw new RuntimeException("Can't get lock for lockId=[" + lockId + "] in 2 minutes");},
            lockId, 2, TimeUnit.MINUTES);
    }

    /**
     * Потоки выполняющие эту операцию будут ожидать в случае уже выполняемой операции
     */
    public <T> T doSyncOperation(Callable<T> job, String lockId) {
        SLock lock = lockProvider.getLock(lockId);
        // Blocks with no timeout and no fallback.
        lock.lock();
        return launchAndUnlock(job, lockId, lock);
    }

    /**
     * Предназначен для выполнения быстрых операций, которые потоки не будут ожидать
     */
    public <T> T doSyncOperationImmediately(Callable<T> job, Callable<T> lockedCallback, String lockId) {
        SLock lock = lockProvider.getLock(lockId);
        if(lock.tryLock()) {
            return launchAndUnlock(job, lockId, lock);
        } else {
            logger.warn("Attempt to get lock for key {} failed", lockId);
            return callback(lockedCallback);
        }
    }

    /**
     * Предназначен для выполнения быстрых операций, которые потоки не будут ожидать
     * Возвращает {@code null} если не удалось получить блокировку
     */
    public <T> T doSyncOperationImmediately(Callable<T> job, String lockId) {
        SLock lock = lockProvider.getLock(lockId);
        if(lock.tryLock()) {
            return launchAndUnlock(job, lockId, lock);
        } else {
            logger.warn("Attempt to get lock for key {} failed", lockId);
            // Null also means the job did not run. A job that itself returns null cannot be told
            // apart from a failed lock attempt.
            return null;
        }
    }

    /**
     * Потоки выполняющие эту операцию будут ожидать в случае уже выполняемой операции
     * в течение указанного времени
     */
    public <T> T doSyncOperation(Callable<T> job, Callable<T> lockedCallback,  String lockId, long timeout, TimeUnit timeUnit) {
        SLock lock = lockProvider.getLock(lockId);
        try {
            if(lock.tryLock(timeout, timeUnit)) {
                return launchAndUnlock(job, lockId, lock);
            } else {
                logger.warn("Attempt to get lock for key {} failed with timeout", lockId);
                return callback(lockedCallback);
            }
        } catch (InterruptedException e) {
            logger.error("Interrupted while waiting for lock with key: {}", lockId);
            // Restores the interrupt flag for the caller. The fallback still runs, and its result
            // is returned.
            Thread.currentThread().interrupt();
            return callback(lockedCallback);
        }
    }

    /**
     * Checked exceptions from the job are wrapped in RuntimeException; unchecked ones pass through
     * unchanged. An unlock failure is only logged, so it never replaces the job's result or its
     * exception.
     */
    private <T> T launchAndUnlock(Callable<T> job, String lockId, SLock lock) {
        try {
            return job.call();
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            try {
                lock.unlock();
            } catch (Exception e) {
                logger.error("Error when performing unlock for lockId "+lockId, e);
            }
        }
    }

    /**
     * Applies the same wrapping rule as launchAndUnlock. No lock is held while the fallback runs.
     */
    private <T> T callback(Callable<T> lockedCallback) {
        try {
            return lockedCallback.call();
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
