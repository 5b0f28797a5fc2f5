/*
 * Fluent builder for ZabbixScheduledServiceProperties: get one from the static factory, chain
 * with-methods that each set one field and return the same builder, then call build. Unset numbers
 * stay 0 and unset strings stay null, and build passes every field to the full constructor without
 * filling defaults.
 */
package ru.prirario.commons.monitoring.zabbix.service.scheduled;

@SuppressWarnings("WeakerAccess")
public final class ZabbixScheduledServicePropertiesBuilder {

    private long discoveryDelayMillis;
    private long initialDiscoveryDelay;
    private long metricsDelayMillis;
    private long initialMetricsDelay;
    private String metricHost;
    private String discoveryMetricKey;
    private String healthMetricKey;
    private String metricKeyTemplate;

    /**
     * Private so instances come only from the factory method.
     */
    private ZabbixScheduledServicePropertiesBuilder() {
    }

    public static ZabbixScheduledServicePropertiesBuilder aZabbixScheduledServiceProperties() {
        return new ZabbixScheduledServicePropertiesBuilder();
    }

    /**
     * Setters keep state across build calls, so one builder can produce several properties objects
     * sharing settings.
     */
    public ZabbixScheduledServicePropertiesBuilder withDiscoveryDelayMillis(long discoveryDelayMillis) {
        this.discoveryDelayMillis = discoveryDelayMillis;
        return this;
    }

    public ZabbixScheduledServicePropertiesBuilder withInitialDiscoveryDelay(long initialDiscoveryDelay) {
        this.initialDiscoveryDelay = initialDiscoveryDelay;
        return this;
    }

    public ZabbixScheduledServicePropertiesBuilder withMetricsDelayMillis(long metricsDelayMillis) {
        this.metricsDelayMillis = metricsDelayMillis;
        return this;
    }

    public ZabbixScheduledServicePropertiesBuilder withInitialMetricsDelay(long initialMetricsDelay) {
        this.initialMetricsDelay = initialMetricsDelay;
        return this;
    }

    public ZabbixScheduledServicePropertiesBuilder withMetricHost(String metricHost) {
        this.metricHost = metricHost;
        return this;
    }

    public ZabbixScheduledServicePropertiesBuilder withDiscoveryMetricKey(String discoveryMetricKey) {
        this.discoveryMetricKey = discoveryMetricKey;
        return this;
    }

    public ZabbixScheduledServicePropertiesBuilder withHealthMetricKey(String healthMetricKey) {
        this.healthMetricKey = healthMetricKey;
        return this;
    }

    public ZabbixScheduledServicePropertiesBuilder withMetricKeyTemplate(String metricKeyTemplate) {
        this.metricKeyTemplate = metricKeyTemplate;
        return this;
    }

    /**
     * Both initial delays start at 0, so build throws IllegalArgumentException unless
     * withInitialMetricsDelay gets a value above the initial discovery delay; e.g. initial
     * discovery 0 and initial metrics 1 passes.
     */
    public ZabbixScheduledServiceProperties build() {
        return new ZabbixScheduledServiceProperties(discoveryDelayMillis, initialDiscoveryDelay, metricsDelayMillis,
                initialMetricsDelay, metricHost, discoveryMetricKey, healthMetricKey, metricKeyTemplate);
    }
}
