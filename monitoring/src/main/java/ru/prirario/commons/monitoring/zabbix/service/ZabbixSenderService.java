/*
 * Sends single metrics in the background, one at a time on a single worker thread, retrying each
 * one up to a fixed number of attempts. sendAsync only queues the work, and any failure ends up in
 * the logs instead of reaching the caller.
 */
package ru.prirario.commons.monitoring.zabbix.service;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.prirario.commons.monitoring.zabbix.sender.Metric;
import ru.prirario.commons.monitoring.zabbix.sender.SenderResult;
import ru.prirario.commons.monitoring.zabbix.sender.ZabbixSender;
import ru.prirario.commons.util.Threads;

public class ZabbixSenderService {

    private static final Logger logger = LoggerFactory.getLogger(ZabbixSenderService.class);

    private final ExecutorService executorService;
    private final ZabbixSender zabbixSender;
    private final int maxAttempts;

    public ZabbixSenderService(ZabbixSender zabbixSender, int maxAttempts, int queueSize) {
        if (maxAttempts <= 0) {
            throw new IllegalArgumentException("maxAttempts must be greater then 0");
        }
        if (queueSize <= 0) {
            throw new IllegalArgumentException("queueSize must be greater then 0");
        }
        if (zabbixSender == null) {
            throw new IllegalArgumentException("zabbixSender must be not null");
        }
        // One thread with a bounded queue of queueSize. When the queue is full, submit throws
        // RejectedExecutionException under the default policy, so that metric is dropped.
        this.executorService = new ThreadPoolExecutor(1, 1,
                0L, TimeUnit.MILLISECONDS,
                new ArrayBlockingQueue<>(queueSize),
                Threads.newThreadFactory("zabbix-sender"));
        this.zabbixSender = zabbixSender;
        this.maxAttempts = maxAttempts;
    }

    public void sendAsync(String metricHost, String metricKey, String metricValue) {
        try {
            // Submit errors, including a full queue or a shut-down executor, are caught and
            // logged, so callers never see them.
            executorService.submit(() -> send(metricHost, metricKey, metricValue));
        } catch (Exception e) {
            logger.info("Failed to submit Zabbix sender task", e);
        }
    }

    private void send(String metricHost, String metricKey, String metricValue) {
        // Retries follow each other at once with no delay between them. Once maxAttempts failures
        // have happened, the metric is dropped after the last error is logged.
        for (int i = 0; i < maxAttempts; i++) {
            try {
                Metric metric = Metric.builder()
                        .host(metricHost)
                        .key(metricKey)
                        .value(metricValue)
                        .withClock(false)
                        .build();

                logger.info("Send zabbix notification to host: '{}', key: '{}', value: '{}'",
                        metricHost, metricKey, metricValue);

                // Passing a null clock leaves the clock field out of the request that
                // DefaultZabbixSender builds.
                SenderResult result = zabbixSender.send(metric, null);
                if (!result.isSuccess()) {
                    // A reply the sender reports as unsuccessful is turned into an exception, so
                    // it uses up an attempt in the same way as an I/O failure.
                    throw new RuntimeException("Sender result is not successful");
                }
                return;
            } catch (Exception e) {
                logger.error("Failed to send Zabbix notification (attempt #{} of {})", i + 1, maxAttempts, e);
            }
        }
    }

}
