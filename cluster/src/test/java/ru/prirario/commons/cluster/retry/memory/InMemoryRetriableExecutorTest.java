/*
 * Runs an in-memory retriable executor on three tasks and checks which attempts it makes, using a
 * shared event queue. Each Recording task adds "id:attempt" to the queue when it runs, so the
 * order of polled strings shows the attempt sequence. The executor is started before any task is
 * submitted. It is torn down in the finally block so its pools do not outlive the test, even when
 * an assertion fails.
 */
package ru.prirario.commons.cluster.retry.memory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Date;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import ru.prirario.commons.cluster.TestEnvironment.Payment;
import ru.prirario.commons.cluster.retry.db.AbstractRetriable;
import ru.prirario.commons.cluster.retry.db.RetriableContext;
import ru.prirario.commons.cluster.retry.db.RetriableExecutor;

public class InMemoryRetriableExecutorTest {

    /**
     * Filled from executor threads and drained by the test thread; the blocking queue lets poll
     * wait up to a timeout for the next attempt.
     */
    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();

    @Test
    public void retriesAndGivesUpAfterMaxAttempts() throws Exception {
        RetriableExecutor executor = new InMemoryRetriableExecutorBuilderWrapper().newRetriableExecutor()
                .withForegroundPool(10, 2)
                .withBackgoundPool(10, 2)
                .withQueueName("memory")
                .build();
        executor.start();
        try {
            // With failures 1, attempt 0 throws and attempt 1 passes, so two events arrive
            // although the limit is three attempts.
            executor.execute(new Payment("flaky", 1), new Recording(3, 1));
            assertEquals("flaky:0", events.poll(5, TimeUnit.SECONDS));
            assertEquals("flaky:1", events.poll(5, TimeUnit.SECONDS));

            // Every attempt throws, so with a limit of two the executor is expected to stop after
            // attempts 0 and 1.
            executor.execute(new Payment("broken", 1), new Recording(2, Integer.MAX_VALUE));
            assertEquals("broken:0", events.poll(5, TimeUnit.SECONDS));
            assertEquals("broken:1", events.poll(5, TimeUnit.SECONDS));

            // This task never throws but increments amount on each run; the test still expects a
            // second attempt.
            executor.execute(new Payment("changing", 1), new Recording(2, -1), new Date(System.currentTimeMillis() + 100));
            assertEquals("changing:0", events.poll(5, TimeUnit.SECONDS));
            assertEquals("changing:1", events.poll(5, TimeUnit.SECONDS));
            // A null after 500 ms shows there is no third attempt here and no late event from the
            // earlier tasks.
            assertNull(events.poll(500, TimeUnit.MILLISECONDS));
        } finally {
            executor.destroyAndWait();
        }
    }

    /**
     * Fails while the attempt number is below failures; a negative failures count changes the data instead.
     */
    private class Recording extends AbstractRetriable<Payment> {
        private final int failures;

        Recording(int maxAttempts, int failures) {
            super(maxAttempts, 50);
            this.failures = failures;
        }

        @Override
        public void execute(RetriableContext<Payment> context) {
            // Attempt numbers start at 0, as the expected strings show.
            events.add(context.getData().id + ":" + context.getAttemptNumber());
            if (failures < 0) {
                context.getData().amount++;
            } else if (context.getAttemptNumber() < failures) {
                throw new IllegalStateException("attempt fails");
            }
        }
    }
}
