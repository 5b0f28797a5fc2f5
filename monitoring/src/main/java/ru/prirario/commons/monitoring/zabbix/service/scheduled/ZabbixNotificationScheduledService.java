/*
 * Publishes discovery data and metric values on two independent fixed-delay schedules, each on its
 * own single-thread executor, and after every run reports a combined health flag. Both tasks read
 * a fresh list from the supplier, pass it to the notifier, then record success or failure in a
 * shared HealthStatusHolder before sending health. Scheduling starts in the constructor, so runs
 * begin after the configured initial delays with no further call needed; shutdown stops later
 * runs.
 */
package ru.prirario.commons.monitoring.zabbix.service.scheduled;

import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.prirario.commons.monitoring.zabbix.service.ZabbixSenderService;

@SuppressWarnings("WeakerAccess")
public class ZabbixNotificationScheduledService<T extends ZabbixMonitorableObject> {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    private final ZabbixNotifier<T> zabbixNotifier;
    private final Supplier<List<T>> monitorableObjectsSupplier;
    private final HealthStatusHolder healthStatusHolder = new HealthStatusHolder();

    /**
     * Separate executors keep a slow discovery run from delaying metrics and vice versa; with one
     * thread each, a task never overlaps itself.
     */
    private final ScheduledExecutorService discoveryExecutorService = Executors.newSingleThreadScheduledExecutor();
    private final ScheduledExecutorService metricsExecutorService = Executors.newSingleThreadScheduledExecutor();

    public ZabbixNotificationScheduledService(
            ZabbixSenderService zabbixSenderService,
            Supplier<List<T>> monitorableObjectsSupplier,
            ZabbixScheduledServiceProperties properties) {

        this(zabbixSenderService, null, monitorableObjectsSupplier, properties);
    }

    public ZabbixNotificationScheduledService(
            ZabbixNotifier<T> zabbixNotifier,
            Supplier<List<T>> monitorableObjectsSupplier,
            ZabbixScheduledServiceProperties properties) {

        this(null, zabbixNotifier, monitorableObjectsSupplier, properties);
    }

    private ZabbixNotificationScheduledService(
            ZabbixSenderService zabbixSenderService,
            ZabbixNotifier<T> zabbixNotifier,
            Supplier<List<T>> monitorableObjectsSupplier,
            ZabbixScheduledServiceProperties properties) {

        logger.debug("initializing with properties: {}", properties);
        // Without a notifier, a DefaultZabbixNotifier is built from the sender and the property
        // keys; when a notifier is given, the null sender is never used.
        this.zabbixNotifier = zabbixNotifier != null ? zabbixNotifier : new DefaultZabbixNotifier<>(zabbixSenderService,
                properties.getMetricHost(), properties.getDiscoveryMetricKey(), properties.getHealthMetricKey(),
                properties.getMetricKeyTemplate());

        this.monitorableObjectsSupplier = monitorableObjectsSupplier;

        // Fixed delay counts from the end of one run to the start of the next, so with 10,800,000
        // ms a slow run pushes later runs back instead of stacking them.
        discoveryExecutorService.scheduleWithFixedDelay(
                this::updateDiscovery,
                properties.getInitialDiscoveryDelay(),
                properties.getDiscoveryDelayMillis(),
                TimeUnit.MILLISECONDS);

        metricsExecutorService.scheduleWithFixedDelay(
                this::updateMetrics,
                properties.getInitialMetricsDelay(),
                properties.getMetricsDelayMillis(),
                TimeUnit.MILLISECONDS);
    }

    private void updateDiscovery() {
        // Exceptions are caught here because the executor suppresses all later runs of a periodic
        // task that throws.
        try {
            logger.debug("updating discovery started");
            zabbixNotifier.publishDiscoveryData(monitorableObjectsSupplier.get());
            healthStatusHolder.setDiscoveryHealthy(true);
        } catch (Exception e) {
            logger.error("error sending Zabbix discovery metric to trapper", e);
            healthStatusHolder.setDiscoveryHealthy(false);
        }

        // Health is sent after failures too, so it reports 0 while the latest run of either task
        // failed, and 1 once both latest runs succeeded.
        notifyHealth();
    }

    private void updateMetrics() {
        try {
            logger.debug("updating metrics started");
            zabbixNotifier.publishMetrics(monitorableObjectsSupplier.get());
            healthStatusHolder.setMetricsHealthy(true);
        } catch (Exception e) {
            logger.error("error sending metrics to Zabbix", e);
            healthStatusHolder.setMetricsHealthy(false);
        }

        notifyHealth();
    }

    private void notifyHealth() {
        try {
            zabbixNotifier.publishHealthStatus(healthStatusHolder.isHealthy());
        } catch (Exception e) {
            logger.error("error sending healts metric to Zabbix", e);
        }
    }

    /**
     * Stops future runs of both tasks but returns without waiting for a run already in progress.
     */
    public void shutdown() {
        logger.info("SHUTTING DOWN");
        metricsExecutorService.shutdown();
        discoveryExecutorService.shutdown();
        logger.info("IS DOWN");
    }
}
