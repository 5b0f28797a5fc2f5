/*
 * Periodically logs, at debug level, the printable metrics string from RbsDbMetricsService on its
 * own single scheduler thread. The constructor creates the executor, start schedules the repeating
 * task and stop shuts the executor down.
 */
package ru.prirario.commons.monitoring.threads;

import java.util.Objects;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.prirario.commons.monitoring.db.rbs.metrics.RbsDbMetricsService;
import ru.prirario.commons.util.ScheduledExecutors;
import ru.prirario.commons.util.Threads;

/**
 * Class for displaying RbsDbMetrics metrics in the form {@link RbsDbMetricsService#metricsToPrintableString()}.
 *
 */
public class RbsDbMetricsPrinter {
    private static final Logger logger = LoggerFactory.getLogger(RbsDbMetricsPrinter.class);

    private final RbsDbMetricsService rbsDbMetricsService;
    private final ScheduledExecutorService executorService;
    private final long intervalMillis;

    public RbsDbMetricsPrinter(RbsDbMetricsService rbsDbMetricsService, long intervalMillis) {
        this.rbsDbMetricsService = Objects.requireNonNull(rbsDbMetricsService, "rbsDbMetricsService");

        // Intervals below 1000 ms are rejected; exactly 1000 is accepted.
        if (intervalMillis < 1000) {
            throw new IllegalArgumentException("intervalMillis must be more that 1 second but was " + intervalMillis + " millis");
        }
        this.intervalMillis = intervalMillis;
        this.executorService = ScheduledExecutors.newSingleThreadScheduledExecutor(Threads.newThreadFactory("rbs-db-metrics-printer"));
    }

    public void start() {
        // The first print comes one interval after start, and each later delay counts from the end
        // of the previous print, so slow formatting stretches the period. Calling start twice
        // schedules two tasks.
        executorService.scheduleWithFixedDelay(this::printMetrics, intervalMillis, intervalMillis, TimeUnit.MILLISECONDS);
    }

    public void stop() {
        // Interrupts a print that is running and drops the pending run.
        executorService.shutdownNow();
    }

    private void printMetrics() {
        // The string is built even when debug logging is off, because the argument is evaluated
        // before the call.
        logger.debug(rbsDbMetricsService.metricsToPrintableString());
    }
}
