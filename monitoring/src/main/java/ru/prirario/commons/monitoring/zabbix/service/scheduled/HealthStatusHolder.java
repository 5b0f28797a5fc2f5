/*
 * Latest success flags of the discovery and metrics tasks; healthy only while both are true, and
 * both start true.
 */
package ru.prirario.commons.monitoring.zabbix.service.scheduled;

public class HealthStatusHolder {
    /**
     * Each flag is written by one executor thread and read by both, hence volatile.
     */
    private volatile boolean discoveryHealthy = true;
    private volatile boolean metricsHealthy = true;

    public boolean isHealthy() {
        return discoveryHealthy && metricsHealthy;
    }

    public void setDiscoveryHealthy(boolean healthy) {
        discoveryHealthy = healthy;
    }

    public void setMetricsHealthy(boolean healthy) {
        metricsHealthy = healthy;
    }
}
