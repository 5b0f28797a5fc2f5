/*
 * Base for monitorable objects whose unique key is computed once, at construction, by applying a
 * caller-given function to a source value, and serialized under the {#HASH} JSON name.
 */
package ru.prirario.commons.monitoring.zabbix.service.scheduled;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.function.Function;

@SuppressWarnings("WeakerAccess")
public abstract class AbstractZabbixMonitorableObject<SOURCE> implements ZabbixMonitorableObject {

    private final String uniqueKey;

    @Override
    @JsonProperty("{#HASH}")
    public String getUniqueKey() {
        return uniqueKey;
    }

    public AbstractZabbixMonitorableObject(SOURCE source, Function<SOURCE, String> keyConstructingFunction) {
        uniqueKey = keyConstructingFunction.apply(source);
    }

}
