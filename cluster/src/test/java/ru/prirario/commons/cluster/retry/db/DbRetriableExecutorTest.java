/*
 * Drives RetriableExecutor end to end against the database. Submitted tasks are stored as rows and
 * later run by Retriable classes, each of which reports every run into the shared events queue,
 * which the test reads in order. It covers a success, a retry after one failure, running out of
 * attempts into the trash table with a handler call, a delayed launch, encryption of the stored
 * payload, and a builder that creates its own keepalive. The keepalive and database lock provider
 * are started once for the class and shared by every executor.
 */
package ru.prirario.commons.cluster.retry.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.jdbc.core.JdbcTemplate;

import ru.prirario.commons.cluster.TestEnvironment;
import ru.prirario.commons.cluster.TestEnvironment.Payment;
import ru.prirario.commons.cluster.keepalive.KeepaliveService;
import ru.prirario.commons.cluster.lock.DatabaseSLockProvider;
import ru.prirario.commons.encrypt.CryptoService;

public class DbRetriableExecutorTest {

    /** What the tasks saw: "class:id:attempt". */
    static final BlockingQueue<String> events = new LinkedBlockingQueue<>();

    private static final JdbcTemplate jdbc = new JdbcTemplate(TestEnvironment.dataSource());
    private static KeepaliveService keepalive;
    private static DatabaseSLockProvider lockProvider;

    @BeforeClass
    public static void startInfrastructure() {
        keepalive = new KeepaliveService(TestEnvironment.dataSource(), 1, 2);
        keepalive.start();
        lockProvider = new DatabaseSLockProvider(TestEnvironment.dataSource(), keepalive);
        lockProvider.start();
    }

    @AfterClass
    public static void stopInfrastructure() {
        lockProvider.destroy();
        keepalive.destroy();
    }

    /**
     * A random queue name per executor keeps tests from taking each other's rows. cryptoService
     * passes through as given; the first test passes null.
     */
    private static RetriableExecutor executor(CryptoService cryptoService) {
        RetriableExecutor executor = new RetriableExecutorBuilder()
                .withDataSource(TestEnvironment.dataSource())
                .withKeepalive(keepalive)
                .withLockProvider(lockProvider)
                .withCryptoService(cryptoService)
                .withCheckInterval(2, TimeUnit.SECONDS)
                .withQueueName("test-" + UUID.randomUUID())
                .build();
        executor.start();
        return executor;
    }

    private static String next() throws InterruptedException {
        // The 15 s wait per event covers the 2 s check interval plus retry delays. A timeout fails
        // with a message instead of comparing against null.
        String event = events.poll(15, TimeUnit.SECONDS);
        assertNotNull("no task ran in time", event);
        return event;
    }

    private static int count(String table, String id) {
        // Matches rows whose CLASS_NAME ends in '$' plus the given simple name, which is the
        // binary-name suffix of a class nested in this test.
        return jdbc.queryForObject("SELECT count(*) FROM " + table + " WHERE CLASS_NAME LIKE '%$" + id + "'", Integer.class);
    }

    @Test
    public void runsRetriesAndTrashesTasks() throws Exception {
        events.clear();
        RetriableExecutor executor = executor(null);
        try {
            executor.execute(new Payment("ok", 1), new Succeeding());
            // Attempt numbers start at 0, so a run that succeeds first time reports 0.
            assertEquals("Succeeding:ok:0", next());

            executor.execute(new Payment("flaky", 2), new FailingOnce());
            assertEquals("FailingOnce:flaky:0", next());
            // FailingOnce throws on attempt 0 and succeeds on the retry, which is attempt 1.
            assertEquals("FailingOnce:flaky:1", next());

            executor.execute(new Payment("broken", 3), new AlwaysFailing());
            assertEquals("AlwaysFailing:broken:0", next());
            assertEquals("AlwaysFailing:broken:1", next());
            // AlwaysFailing allows two attempts, 0 and 1. After the second failure the handler
            // runs with attempt number 1.
            assertEquals("AlwaysFailing:handler:broken:1", next());
            // A short pause lets the executor finish moving rows before the tables are read.
            Thread.sleep(300);
            // No row of the three classes remains in RETRIABLE_TASK. Finished tasks are gone, and
            // the task that ran out of attempts is in RETRIABLE_TRASH with reason
            // ATTEMPTS_EXCEEDED.
            assertEquals(0, count("RETRIABLE_TASK", "Succeeding") + count("RETRIABLE_TASK", "FailingOnce")
                    + count("RETRIABLE_TASK", "AlwaysFailing"));
            assertEquals("ATTEMPTS_EXCEEDED", jdbc.queryForObject("SELECT TRASH_REASON FROM RETRIABLE_TRASH"
                    + " WHERE CLASS_NAME LIKE '%$AlwaysFailing' ORDER BY TRASH_DATE DESC LIMIT 1", String.class));

            // The launch date is one second ahead, and the run must not happen before it.
            long launch = System.currentTimeMillis() + 1000;
            executor.execute(new Payment("later", 4), new Succeeding(), new Date(launch));
            assertEquals("Succeeding:later:0", next());
            assertTrue(System.currentTimeMillis() >= launch);
            // A launch date a minute in the past is rejected when the task is submitted.
            assertThrows(IllegalArgumentException.class,
                    () -> executor.execute(new Payment("past", 5), new Succeeding(), new Date(launch - 60_000)));
        } finally {
            // destroyAndWait runs in finally, so the executor stops even when an assertion fails.
            executor.destroyAndWait();
        }
    }

    @Test
    public void storesEncryptedData() throws Exception {
        events.clear();
        RetriableExecutor executor = executor(new CryptoService(new byte[16]));
        try {
            // The launch is 2.5 s ahead, so the stored row can be read before the task runs and
            // its row is removed.
            executor.execute(new Payment("secret-payment", 5), new Succeeding(), new Date(System.currentTimeMillis() + 2500));
            List<Map<String, Object>> rows = jdbc.queryForList(
                    "SELECT DATA, IV FROM RETRIABLE_TASK WHERE CLASS_NAME LIKE '%$Succeeding'");
            assertEquals(1, rows.size());
            assertNotNull(rows.get(0).get("IV"));
            // ISO-8859-1 maps each byte to one char, so a plaintext id would appear as a
            // substring. The stored data must not contain it.
            assertFalse(new String((byte[]) rows.get(0).get("DATA"), StandardCharsets.ISO_8859_1).contains("secret-payment"));
            // The task still receives the original payload after it was stored encrypted.
            assertEquals("Succeeding:secret-payment:0", next());
        } finally {
            executor.destroyAndWait();
        }
    }

    @Test
    public void startsTheKeepaliveItCreates() {
        // No keepalive is given to the builder, yet the row's CREATED_BY must match a
        // DB_LOCK_KEEPALIVE process id. The executor is never started and the launch is a minute
        // ahead, so the row stays in place for the join, and finally deletes it.
        String queue = "test-" + UUID.randomUUID();
        RetriableExecutor executor = new RetriableExecutorBuilder()
                .withDataSource(TestEnvironment.dataSource())
                .withLockProvider(lockProvider)
                .withQueueName(queue)
                .build();
        try {
            executor.execute(new Payment("own-keepalive", 6), new Succeeding(), new Date(System.currentTimeMillis() + 60_000));
            assertEquals(Integer.valueOf(1), jdbc.queryForObject("SELECT count(*) FROM RETRIABLE_TASK r JOIN DB_LOCK_KEEPALIVE k"
                    + " ON k.PROCESS_ID = r.CREATED_BY WHERE r.QUEUE_NAME = ?", Integer.class, queue));
        } finally {
            jdbc.update("DELETE FROM RETRIABLE_TASK WHERE QUEUE_NAME = ?", queue);
        }
    }

    public static class Succeeding extends AbstractRetriable<Payment> {
        public Succeeding() {
            super(3, 100);
        }

        @Override
        public void execute(RetriableContext<Payment> context) {
            // Records the class, the payment id and the attempt number.
            events.add("Succeeding:" + context.getData().id + ":" + context.getAttemptNumber());
        }
    }

    public static class FailingOnce extends AbstractRetriable<Payment> {
        public FailingOnce() {
            super(3, 100);
        }

        @Override
        public void execute(RetriableContext<Payment> context) {
            events.add("FailingOnce:" + context.getData().id + ":" + context.getAttemptNumber());
            if (context.getAttemptNumber() == 0) {
                throw new IllegalStateException("first attempt fails");
            }
        }
    }

    /**
     * Also a FailAllAttemptsHandler, so handler is called once the attempts run out.
     */
    public static class AlwaysFailing extends AbstractRetriable<Payment> implements FailAllAttemptsHandler<Payment> {
        public AlwaysFailing() {
            super(2, 100);
        }

        @Override
        public void execute(RetriableContext<Payment> context) {
            events.add("AlwaysFailing:" + context.getData().id + ":" + context.getAttemptNumber());
            throw new IllegalStateException("always fails");
        }

        @Override
        public void handler(RetriableContext<Payment> context, Exception e) {
            events.add("AlwaysFailing:handler:" + context.getData().id + ":" + context.getAttemptNumber());
        }
    }
}
