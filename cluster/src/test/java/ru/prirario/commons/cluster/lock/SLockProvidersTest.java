/*
 * Runs one shared contract against the in-memory, Hazelcast and database lock providers.
 * checkLocks covers reentrant locking, plain and timed tryLock from another thread,
 * ConcurrentOperationsHelper and the waiting limit. checkExpiringLocks covers locks that block
 * other holders until they are unlocked or their time runs out. Ownership is per thread, so every
 * check of a busy lock runs on otherThreads; on the same thread the call would just reenter. The
 * database provider needs the KeepaliveService that is started once for the class.
 */
package ru.prirario.commons.cluster.lock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.time.Duration;
import java.time.Instant;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.sql.DataSource;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.jdbc.core.JdbcTemplate;

import ru.prirario.commons.cluster.TestEnvironment;
import ru.prirario.commons.cluster.keepalive.KeepaliveService;

public class SLockProvidersTest {

    private static final ExecutorService otherThreads = Executors.newCachedThreadPool();
    private static KeepaliveService keepalive;

    @BeforeClass
    public static void startKeepalive() {
        keepalive = new KeepaliveService(TestEnvironment.dataSource(), 1, 2);
        keepalive.start();
    }

    @AfterClass
    public static void stopKeepalive() {
        keepalive.destroy();
        otherThreads.shutdownNow();
    }

    /**
     * The last three numbers pass through unchanged. Tests vary only expireAfterCreatedSeconds:
     * one hour for the contract test and 10 s for the clean-up test.
     */
    private static DatabaseSLockProvider databaseProvider(long expireAfterCreatedSeconds) {
        DataSource dataSource = TestEnvironment.dataSource();
        return new DatabaseSLockProvider(dataSource, DatabaseSLockProvider.buildTransactionManager(dataSource),
                keepalive, 50, expireAfterCreatedSeconds, 1);
    }

    @Test
    public void inMemoryLocks() throws Exception {
        InMemorySLockProvider provider = new InMemorySLockProvider(1);
        // Before start, getLock throws IllegalStateException. The database test at the next such
        // check expects the same.
        assertThrows(IllegalStateException.class, () -> provider.getLock("x"));
        provider.start();
        checkLocks(provider);
        checkExpiringLocks(provider);

        // the hourly clean-up drops locks older than six hours, but not one that is held
        SLock held = provider.getLock("held");
        held.lock();
        ((InMemorySLockProvider.LockImpl) ((SLockWaitingLimitAdapter) held).getSLockInstance()).createdDate =
                Instant.now().minus(Duration.ofHours(7));
        // The held lock's creation date has just been set seven hours back through the adapter's
        // inner lock. cleanUp is private, so it is called by reflection instead of waiting for its
        // schedule.
        Method cleanUp = InMemorySLockProvider.class.getDeclaredMethod("cleanUp");
        cleanUp.setAccessible(true);
        cleanUp.invoke(provider);
        // Another thread still cannot take the lock, which shows the entry survived the clean-up.
        assertFalse(inOtherThread(() -> provider.getLock("held").tryLock()));
        held.unlock();
        provider.destroy();
    }

    @Test
    public void hazelcastLocks() throws Exception {
        // Lock state lives in the shared member's map named locks.
        HazelcastSLockProvider provider = new HazelcastSLockProvider(TestEnvironment.hazelcast().getMap("locks"), 1);
        provider.start();
        checkLocks(provider);
        checkExpiringLocks(provider);
    }

    @Test
    public void databaseLocks() throws Exception {
        DatabaseSLockProvider provider = databaseProvider(TimeUnit.HOURS.toSeconds(1));
        assertThrows(IllegalStateException.class, () -> provider.getLock("x"));
        provider.start();
        checkLocks(provider);
        checkExpiringLocks(provider);
        provider.destroy();
    }

    @Test
    public void databaseCleansOldLocks() throws Exception {
        JdbcTemplate jdbc = new JdbcTemplate(TestEnvironment.dataSource());
        // EXPIRE is a millisecond epoch one minute in the past. The DB_LOCK row belongs to a
        // process id other than the running keepalive's.
        jdbc.update("INSERT INTO ASYNC_DB_LOCKS (LOCK_ID, EXPIRE, CREATOR_ID, LOCK_STATE) VALUES (?, ?, 'old', 'LOCKED')",
                "old-async-lock", System.currentTimeMillis() - 60_000);
        jdbc.update("INSERT INTO DB_LOCK (LOCK_ID, PROCESS_ID, CREATED_DATE) VALUES ('old-lock', 'dead-process', CURRENT_TIMESTAMP)");
        DatabaseSLockProvider provider = databaseProvider(10);
        provider.start();
        try {
            // Gives the provider's background work 3 s to run. The asserts then expect both seeded
            // rows to be gone.
            Thread.sleep(3000);
        } finally {
            provider.destroy();
        }
        assertEquals(Integer.valueOf(0), jdbc.queryForObject(
                "SELECT count(*) FROM ASYNC_DB_LOCKS WHERE LOCK_ID = 'old-async-lock'", Integer.class));
        assertEquals(Integer.valueOf(0), jdbc.queryForObject(
                "SELECT count(*) FROM DB_LOCK WHERE LOCK_ID = 'old-lock'", Integer.class));
    }

    private static <T> T inOtherThread(Callable<T> callable) throws Exception {
        // The ten-second cap makes a hung lock call fail the test instead of blocking it. An
        // exception thrown in the task arrives wrapped in ExecutionException.
        return otherThreads.submit(callable).get(10, TimeUnit.SECONDS);
    }

    private static void checkLocks(SLockProvider provider) throws Exception {
        String lockId = "lock-" + UUID.randomUUID();
        SLock lock = provider.getLock(lockId);
        // The same thread locks twice, so the lock counts two holds and needs two unlocks below.
        lock.lock();
        lock.lock();
        assertTrue(lock.isLocked());
        // While this thread holds the lock, both the plain and the 200 ms tryLock return false
        // elsewhere.
        assertFalse(inOtherThread(() -> provider.getLock(lockId).tryLock()));
        assertFalse(inOtherThread(() -> provider.getLock(lockId).tryLock(200, TimeUnit.MILLISECONDS)));

        ConcurrentOperationsHelper helper = new ConcurrentOperationsHelper(provider);
        // With the lock busy, the helper returns the fallback's result. The overload without a
        // fallback returns null.
        assertEquals("busy", inOtherThread(() -> helper.doSyncOperationImmediately(() -> "done", () -> "busy", lockId)));
        assertNull(inOtherThread(() -> helper.doSyncOperationImmediately(() -> "done", lockId)));

        // The waiter blocks inside lock(). The latch plus a 300 ms sleep give it time to start
        // waiting before the next check.
        CountDownLatch waiting = new CountDownLatch(1);
        Future<Boolean> waiter = otherThreads.submit(() -> {
            waiting.countDown();
            SLock waitingLock = provider.getLock(lockId);
            waitingLock.lock();
            waitingLock.unlock();
            return true;
        });
        waiting.await();
        Thread.sleep(300);
        // With one thread already waiting, a timed tryLock is expected to throw
        // SLockWaitingLimitException rather than return false.
        assertThrows(SLockWaitingLimitException.class,
                () -> inOtherThreadUnwrapped(() -> provider.getLock(lockId).tryLock(100, TimeUnit.MILLISECONDS)));

        // The first unlock removes one of the two holds, so the lock stays held. The second unlock
        // releases it and lets the waiter finish.
        lock.unlock();
        assertTrue(lock.isLocked());
        lock.unlock();
        assertTrue(waiter.get(10, TimeUnit.SECONDS));
        assertFalse(provider.getLock(lockId).isLocked());
        assertEquals("done", helper.doSyncOperation(() -> "done", lockId));
        // On a free lock, both doSyncOperation forms run the operation and release the lock
        // afterwards, as the final assert shows.
        assertEquals("done", helper.doSyncOperation(() -> "done", () -> "busy", lockId, 1, TimeUnit.SECONDS));
        assertFalse(provider.getLock(lockId).isLocked());
    }

    /**
     * Rethrows the cause of an ExecutionException, so assertThrows sees the exception raised in
     * the other thread.
     */
    private static Object inOtherThreadUnwrapped(Callable<?> callable) throws Throwable {
        try {
            return inOtherThread(callable);
        } catch (java.util.concurrent.ExecutionException e) {
            throw e.getCause();
        }
    }

    /**
     * A second getExpiringLock call for the same id also reports locked, so the state belongs to
     * the id, not to the handle object.
     */
    private static void checkExpiringLocks(ExpiringLockProvider provider) throws Exception {
        String lockId = "expiring-" + UUID.randomUUID();
        ExpiringLock first = provider.getExpiringLock(lockId);
        first.lock(Duration.ofSeconds(30));
        assertTrue(first.isLocked());
        assertTrue(provider.getExpiringLock(lockId).isLocked());
        Future<Boolean> waiter = otherThreads.submit(() -> {
            ExpiringLock second = provider.getExpiringLock(lockId);
            second.lock(Duration.ofSeconds(30));
            second.unlock();
            return true;
        });
        // After 300 ms the second thread must still be blocked in lock.
        Thread.sleep(300);
        assertFalse(waiter.isDone());
        first.unlock();
        assertTrue(waiter.get(10, TimeUnit.SECONDS));
        assertFalse(provider.getExpiringLock(lockId).isLocked());

        ExpiringLock shortLived = provider.getExpiringLock(lockId);
        // A 1.5 s lease is never unlocked. The loop below polls every 100 ms, for up to 8 s, until
        // the lock reports itself released by expiry.
        shortLived.lock(Duration.ofMillis(1500));
        assertTrue(provider.getExpiringLock(lockId).isLocked());
        long deadline = System.currentTimeMillis() + 8000;
        while (shortLived.isLocked() && System.currentTimeMillis() < deadline) {
            Thread.sleep(100);
        }
        assertFalse(shortLived.isLocked());

        // After expiry the id is free again and locks and unlocks normally.
        ExpiringLock next = provider.getExpiringLock(lockId);
        next.lock(Duration.ofSeconds(30));
        assertTrue(provider.getExpiringLock(lockId).isLocked());
        next.unlock();
        assertFalse(next.isLocked());
    }
}
