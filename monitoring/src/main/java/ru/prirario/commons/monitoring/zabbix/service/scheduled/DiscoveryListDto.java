/*
 * Wraps the monitorable objects so Jackson serializes them as a JSON object with the list under
 * "data".
 */
package ru.prirario.commons.monitoring.zabbix.service.scheduled;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class DiscoveryListDto<T extends ZabbixMonitorableObject> {

    private List<T> data;

    public DiscoveryListDto(List<T> data) {
        this.data = data;
    }

    @JsonProperty("data")
    public List<T> getData() {
        return data;
    }

}
