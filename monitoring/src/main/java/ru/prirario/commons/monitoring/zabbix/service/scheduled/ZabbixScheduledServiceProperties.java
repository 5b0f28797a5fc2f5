/*
 * Immutable settings for the scheduled service: four schedule times in milliseconds and four
 * strings for the metric host, keys and key template. Shorter constructors chain into the full
 * one, filling defaults, and the full constructor checks that metrics start strictly after
 * discovery. Getters are package-private and read by the scheduled service when it builds its
 * notifier and schedules its tasks.
 */
package ru.prirario.commons.monitoring.zabbix.service.scheduled;

import java.util.concurrent.TimeUnit;

@SuppressWarnings("WeakerAccess")
public class ZabbixScheduledServiceProperties {

    private final long discoveryDelayMillis;
    private final long initialDiscoveryDelay;
    private final long metricsDelayMillis;
    private final long initialMetricsDelay;

    private final String metricHost;
    private final String discoveryMetricKey;
    private final String healthMetricKey;
    private final String metricKeyTemplate;

    public ZabbixScheduledServiceProperties(
            String metricHost,
            String discoveryMetricKey,
            String healthMetricKey,
            String metricKeyTemplate) {

        // Defaults: discovery every 3 hours (10,800,000 ms) and metrics every hour (3,600,000 ms),
        // plus the initial delays filled in by the next constructor.
        this(TimeUnit.HOURS.toMillis(3),
                TimeUnit.HOURS.toMillis(1),
                metricHost, discoveryMetricKey, healthMetricKey, metricKeyTemplate);
    }

    public ZabbixScheduledServiceProperties(
            long discoveryDelayMillis,
            long metricsDelayMillis,
            String metricHost,
            String discoveryMetricKey,
            String healthMetricKey,
            String metricKeyTemplate) {

        // Initial delays default to 5 minutes (300,000 ms) for discovery and 10 minutes (600,000
        // ms) for metrics, which passes the check below since 600,000 > 300,000.
        this(discoveryDelayMillis,
                TimeUnit.MINUTES.toMillis(5),
                metricsDelayMillis,
                TimeUnit.MINUTES.toMillis(10),
                metricHost, discoveryMetricKey, healthMetricKey, metricKeyTemplate);
    }

    @SuppressWarnings("WeakerAccess")
    public ZabbixScheduledServiceProperties(
            long discoveryDelayMillis,
            long initialDiscoveryDelay,
            long metricsDelayMillis,
            long initialMetricsDelay,
            String metricHost,
            String discoveryMetricKey,
            String healthMetricKey,
            String metricKeyTemplate) {

        // Equal values fail too, e.g. 300,000 and 300,000 throw, so the first metrics run is
        // scheduled after the first discovery run. Only the initial delays are checked; repeat
        // delays and strings are stored as given, including zero or null.
        if (initialMetricsDelay <= initialDiscoveryDelay) {
            throw new IllegalArgumentException("initialMetricsDelay must be greater then initialDiscoveryDelay");
        }

        this.discoveryDelayMillis = discoveryDelayMillis;
        this.initialDiscoveryDelay = initialDiscoveryDelay;
        this.metricsDelayMillis = metricsDelayMillis;
        this.initialMetricsDelay = initialMetricsDelay;
        this.metricHost = metricHost;
        this.discoveryMetricKey = discoveryMetricKey;
        this.healthMetricKey = healthMetricKey;
        this.metricKeyTemplate = metricKeyTemplate;
    }

    long getDiscoveryDelayMillis() {
        return discoveryDelayMillis;
    }

    long getMetricsDelayMillis() {
        return metricsDelayMillis;
    }

    String getMetricHost() {
        return metricHost;
    }

    String getDiscoveryMetricKey() {
        return discoveryMetricKey;
    }

    String getHealthMetricKey() {
        return healthMetricKey;
    }

    String getMetricKeyTemplate() {
        return metricKeyTemplate;
    }

    long getInitialDiscoveryDelay() {
        return initialDiscoveryDelay;
    }

    long getInitialMetricsDelay() {
        return initialMetricsDelay;
    }

    /**
     * Printed by the service's debug log at startup.
     */
    @Override
    public String toString() {
        return "ZabbixScheduledServiceProperties{" +
                "discoveryDelayMillis=" + discoveryDelayMillis +
                ", initialDiscoveryDelay=" + initialDiscoveryDelay +
                ", metricsDelayMillis=" + metricsDelayMillis +
                ", initialMetricsDelay=" + initialMetricsDelay +
                ", metricHost='" + metricHost + '\'' +
                ", discoveryMetricKey='" + discoveryMetricKey + '\'' +
                ", healthMetricKey='" + healthMetricKey + '\'' +
                ", metricKeyTemplate='" + metricKeyTemplate + '\'' +
                '}';
    }
}
