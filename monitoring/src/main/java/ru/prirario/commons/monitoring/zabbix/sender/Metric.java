/*
 * Immutable Zabbix item holding host, key, value and an optional timestamp in whole seconds,
 * created only through the nested builder. The builder collects the three strings and decides at
 * build time whether to stamp the current time. The clock field is annotated so that Jackson
 * leaves it out of the JSON when it is null, which is how a metric without a timestamp is
 * serialized.
 */
package ru.prirario.commons.monitoring.zabbix.sender;

import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * Метрика Zabbix: хост, ключ, значение и, по запросу, время в секундах
 */
public class Metric {

    private final String host;
    private final String key;
    private final String value;
    /**
     * Null only when the builder ran with withClock false; Jackson then omits the key, which the
     * sender test checks with has("clock").
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private final Long clock;

    private Metric(String host, String key, String value, Long clock) {
        this.host = host;
        this.key = key;
        this.value = value;
        this.clock = clock;
    }

    public static Builder builder() {
        return new Builder();
    }

    public String getHost() {
        return host;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    public Long getClock() {
        return clock;
    }

    @Override
    public String toString() {
        return "Metric{host='" + host + "', key='" + key + "', value='" + value + "', clock=" + clock + '}';
    }

    public static class Builder {
        private String host;
        private String key;
        private String value;
        /**
         * Defaults to false, so a builder that never calls withClock yields a metric with a null
         * clock.
         */
        private boolean withClock;

        public Builder host(String host) {
            this.host = host;
            return this;
        }

        public Builder key(String key) {
            this.key = key;
            return this;
        }

        public Builder value(String value) {
            this.value = value;
            return this;
        }

        /**
         * @param withClock true - передавать время создания метрики
         */
        public Builder withClock(boolean withClock) {
            this.withClock = withClock;
            return this;
        }

        public Metric build() {
            // The time is taken when build runs, not when the metric is sent, and integer division
            // truncates it to seconds, e.g. 12345 ms gives 12.
            return new Metric(host, key, value, withClock ? System.currentTimeMillis() / 1000 : null);
        }
    }
}
