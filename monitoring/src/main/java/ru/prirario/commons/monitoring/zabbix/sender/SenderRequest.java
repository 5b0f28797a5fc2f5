/*
 * The body of a sender request: the fixed request name, an optional clock in seconds, and the
 * metrics, all written by Jackson through the getters.
 */
package ru.prirario.commons.monitoring.zabbix.sender;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

/**
 * Отправка данных в Zabbix
 */

public class SenderRequest {

    /**
     * Constant value, serialized through getRequest with every request.
     */
    private final String request = "sender data";

    /**
     * When the clock is null the field is dropped from the JSON instead of being written as null.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private Long clock;

    private List<Metric> data;

    public String getRequest() {
        return request;
    }

    public Long getClock() {
        return clock;
    }

    public List<Metric> getData() {
        return data;
    }

    public void setClock(Long clock) {
        this.clock = clock;
    }

    public void setData(List<Metric> data) {
        this.data = data;
    }
}
