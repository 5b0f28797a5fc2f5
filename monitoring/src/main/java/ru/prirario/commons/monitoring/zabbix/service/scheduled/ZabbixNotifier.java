package ru.prirario.commons.monitoring.zabbix.service.scheduled;

import java.util.List;

/**
 * Called from two scheduler threads; publishHealthStatus follows every discovery or metrics run.
 */
public interface ZabbixNotifier<T extends ZabbixMonitorableObject> {

    @SuppressWarnings("unused")
    void publishDiscoveryData(List<T> monitorableObjects);

    void publishMetrics(List<T> metrics);

    @SuppressWarnings("unused")
    void publishHealthStatus(boolean success);

}
