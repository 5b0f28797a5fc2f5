/*
 * Shows that this process is alive by keeping a database row whose expiry keeps moving forward,
 * under a random UUID made per instance. start inserts the row and schedules two tasks, each on
 * its own thread. One task pushes the expiry forward every interval. The other deletes any
 * process's rows that have expired by database time. The expiry is database now plus interval
 * times coefficient, so a process that stops pinging drops out after that many seconds.
 */
package ru.prirario.commons.cluster.keepalive;

import static com.google.common.base.Preconditions.checkArgument;
import static java.util.Objects.requireNonNull;
import static java.util.UUID.randomUUID;
import static java.util.concurrent.TimeUnit.NANOSECONDS;
import static java.util.concurrent.TimeUnit.SECONDS;
import static ru.prirario.commons.util.Threads.newThreadFactory;

import java.util.Date;
import java.util.concurrent.ScheduledExecutorService;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.prirario.commons.cluster.DateService;
import ru.prirario.commons.util.ScheduledExecutors;

public class KeepaliveService {
    private static final Logger logger = LoggerFactory.getLogger(KeepaliveService.class);

    /**
     * With the defaults, a row expires 5 × 10 = 50 seconds after its last refresh.
     */
    private static final long DEFAULT_KEEPALIVE_INTERVAL_SECONDS = 5;
    private static final int DEFAULT_KEEPALIVE_EXPIRY_COEFFICIENT = 10;

    private final KeepaliveDao keepaliveDao;
    private final DateService dateService;

    // keepaliveService sets keepalive every [intervalSeconds] seconds
    private final long intervalSeconds;

    // keepalive record expires after [delayCoefficient] keepalive intervals
    private final int delayCoefficient;

    private final ScheduledExecutorService keepaliveScheduler;
    private final ScheduledExecutorService cleanUpScheduler;

    private final String processId;

    private long previousPingNanos;

    public KeepaliveService(DataSource dataSource) {
        this(dataSource, DEFAULT_KEEPALIVE_INTERVAL_SECONDS, DEFAULT_KEEPALIVE_EXPIRY_COEFFICIENT);
    }

    public KeepaliveService(DataSource dataSource, long intervalSeconds, int delayCoefficient) {
        requireNonNull(dataSource, "dataSource");
        processId = randomUUID().toString();
        keepaliveDao = new KeepaliveDao(dataSource);
        dateService = new DateService(dataSource);

        checkArgument(intervalSeconds > 0, "intervalSeconds must be positive");
        this.intervalSeconds = intervalSeconds;

        // Keeps the expiry at least two intervals ahead, so a row outlives a single late ping.
        checkArgument(delayCoefficient >= 2, "delayCoefficient must be >= 2");
        this.delayCoefficient = delayCoefficient;
        keepaliveScheduler = ScheduledExecutors.newSingleThreadScheduledExecutor(newThreadFactory("db-keepalive"));
        cleanUpScheduler = ScheduledExecutors.newSingleThreadScheduledExecutor(newThreadFactory("db-keepalive-cleaner"));
    }

    public void start() {
        logger.debug("Starting keepaliveService...");
        previousPingNanos = System.nanoTime();
        // The row exists before the first ping, which comes one interval later, so the process is
        // visible at once.
        keepaliveDao.insertKeepalive(processId, newExpiryDate());
        keepaliveScheduler.scheduleWithFixedDelay(this::ping, intervalSeconds, intervalSeconds, SECONDS);
        // Cleanup runs on its own thread, so a slow delete does not delay this process's own
        // refresh.
        cleanUpScheduler.scheduleWithFixedDelay(this::cleanUp, intervalSeconds, intervalSeconds, SECONDS);
    }

    public void destroy() {
        logger.debug("Destroying keepaliveService...");
        try {
            // A failure here is only logged, so the cleanup scheduler below is still shut down.
            keepaliveScheduler.shutdownNow();
        } catch (Exception ex) {
            logger.error("Can't stop keepalive scheduler");
        }
        cleanUpScheduler.shutdownNow();
    }

    private void ping() {
        long intervalNanos = System.nanoTime() - previousPingNanos;
        // Example: with a 5-second interval, a gap of more than 10000 ms between pings is logged
        // as an error, and the refresh still goes ahead.
        if(NANOSECONDS.toMillis(intervalNanos) > 2 * SECONDS.toMillis(intervalSeconds)) {
            logger.error("Keepalive works too slow (or database was down)!!!");
        }
        previousPingNanos = System.nanoTime();

        boolean updated = keepaliveDao.updateKeepalive(processId, newExpiryDate());
        // A missing row, for example one a cleanup removed after its expiry passed, is recreated
        // instead of failing.
        if(!updated) {
            logger.error("No keepalive record for process_id = " + processId + ". recreate it.");
            keepaliveDao.insertKeepalive(processId, newExpiryDate());
        }
    }

    private Date newExpiryDate() {
        Date now = dateService.now();
        // Uses database time, not the JVM clock, so all nodes compare expiries against one clock;
        // with 5 s × 10 this gives now + 50000 ms.
        return new Date(now.getTime() + delayCoefficient * SECONDS.toMillis(intervalSeconds));
    }

    private void cleanUp() {
        Date now = dateService.now();
        int removedCount = keepaliveDao.removeKeepalives(now);
        if(removedCount > 0) {
            logger.debug("{} keepalives were removed before {}", removedCount, now);
        }
    }

    public String getProcessId() {
        return processId;
    }

    /**
     * Seconds from the last refresh until the row expires, for example 50 with the defaults.
     */
    public long inactivePeriod() {
        return intervalSeconds * delayCoefficient;
    }
}
