/*
 * Stands in for a real sender: it sends nothing, logs what it receives only when trace logging is
 * on, and reports every call as fully processed with nothing failed.
 */
package ru.prirario.commons.monitoring.zabbix.sender;

import java.io.IOException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DummyZabbixSender implements ZabbixSender {

    private static final Logger logger = LoggerFactory.getLogger(DummyZabbixSender.class);

    /**
     * The log at creation makes it visible that metrics from this instance go nowhere.
     */
    public DummyZabbixSender() {
        logger.info("Dummy zabbix sender instantiated. No metrics will be sent.");
    }

    @Override
    public SenderResult send(final Metric metric) throws IOException {
        if (logger.isTraceEnabled()) {
            logger.trace("received metric: {}", metric);
        }
        return successfulResult(1);
    }

    @Override
    public SenderResult send(final Metric metric, final Long clockSeconds) throws IOException {
        if (logger.isTraceEnabled()) {
            logger.trace("received metric: {}, clockSeconds: {}", metric, clockSeconds);
        }
        return successfulResult(1);
    }

    /**
     * The count comes from the list size, so an empty list reports zero processed and zero total.
     */
    @Override
    public SenderResult send(final List<Metric> metrics) throws IOException {
        if (logger.isTraceEnabled()) {
            logger.trace("received metrics: {}", metrics);
        }
        return successfulResult(metrics.size());
    }

    @Override
    public SenderResult send(final List<Metric> metrics, final Long clockSeconds) throws IOException {
        if (logger.isTraceEnabled()) {
            logger.trace("received metrics: {}, clockSeconds: {}", metrics, clockSeconds);
        }
        return successfulResult(metrics.size());
    }

    /**
     * Processed and total are both set to the given count and failed to zero, with no time spent,
     * so nothing ever shows up as failed.
     */
    private SenderResult successfulResult(final int processed) {
        final SenderResult senderResult = new SenderResult();
        senderResult.setFailed(0);
        senderResult.setProcessed(processed);
        senderResult.setTotal(processed);
        senderResult.setSpentSeconds(0.0f);
        return senderResult;
    }
}
