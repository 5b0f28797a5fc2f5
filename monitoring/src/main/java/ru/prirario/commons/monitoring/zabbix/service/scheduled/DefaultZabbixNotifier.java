/*
 * Sends discovery data, per-object metric values and a health flag to one metric host through a
 * ZabbixSenderService, with all keys fixed at construction. Discovery sends the whole list as one
 * JSON document, metrics send one value per object under a key built from a format template, and
 * health sends a single flag.
 */
package ru.prirario.commons.monitoring.zabbix.service.scheduled;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;

import ru.prirario.commons.monitoring.zabbix.service.ZabbixSenderService;

@SuppressWarnings({"WeakerAccess", "unused"})
public class DefaultZabbixNotifier<T extends ZabbixMonitorableObject> implements ZabbixNotifier<T> {

    private final ObjectMapper objectMapper = new ObjectMapper();
    private final ZabbixSenderService zabbixSenderService;
    private final String metricHost;
    private final String discoveryMetricKey;
    private final String healthMetricKey;
    private final String metricKeyTemplate;

    public DefaultZabbixNotifier(
            ZabbixSenderService zabbixSenderService,
            String metricHost,
            String discoveryMetricKey,
            String healthMetricKey,
            String metricKeyTemplate) {

        this.zabbixSenderService = zabbixSenderService;
        this.metricHost = metricHost;
        this.discoveryMetricKey = discoveryMetricKey;
        this.healthMetricKey = healthMetricKey;
        this.metricKeyTemplate = metricKeyTemplate;
    }

    @Override
    public void publishDiscoveryData(List<T> monitorableObjects) {
        try {
            // Jackson writes {"data":[...]} where each object carries its key as {#HASH}; getValue
            // is left out by @JsonIgnore.
            String jsonString = objectMapper.writeValueAsString(new DiscoveryListDto<>(monitorableObjects));
            zabbixSenderService.sendAsync(metricHost, discoveryMetricKey, jsonString);
        } catch (Exception e) {
            // Serialization and send failures are rethrown unchecked so the scheduled service can
            // mark discovery unhealthy.
            throw new RuntimeException(e);
        }
    }

    @Override
    public void publishMetrics(List<T> metrics) {
        // With template "item[%s]" and key "abc" the item key is "item[abc]"; an exception from
        // any object stops the remaining ones.
        metrics.forEach(monitorableObject -> zabbixSenderService.sendAsync(metricHost,
                String.format(metricKeyTemplate, monitorableObject.getUniqueKey()),
                monitorableObject.getValue()));
    }

    @Override
    public void publishHealthStatus(boolean success) {
        zabbixSenderService.sendAsync(metricHost, healthMetricKey, success ? "1" : "0");
    }

}
