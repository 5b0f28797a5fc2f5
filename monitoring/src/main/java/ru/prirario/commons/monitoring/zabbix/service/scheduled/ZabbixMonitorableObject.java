/*
 * Contract for published objects: a unique key serialized as {#HASH} in discovery JSON, and a
 * value excluded from JSON.
 */
package ru.prirario.commons.monitoring.zabbix.service.scheduled;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

@SuppressWarnings("unused")
public interface ZabbixMonitorableObject {

    @JsonProperty("{#HASH}")
    String getUniqueKey();

    @JsonIgnore
    String getValue();

}
