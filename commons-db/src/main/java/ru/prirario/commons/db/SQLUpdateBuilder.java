/*
 * Collects column-to-value pairs and renders them as a named-parameter SQL SET fragment, along
 * with the matching MapSqlParameterSource. With withExcludedNullValues, buildUpdateSet and
 * buildMapParameters both skip the same entries through the same filter, so the placeholders and
 * the parameters match.
 */
package ru.prirario.commons.db;

import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;

public class SQLUpdateBuilder {
    /**
     * Keys serve as both column names and parameter names. HashMap gives no column order, but both
     * builders walk the same map.
     */
    private HashMap<String, Object> aliases = new HashMap<>();
    private boolean excludeNullValues = false;

    public SQLUpdateBuilder withColumn(String columnName, Object value) {
        // Repeating a column name replaces its earlier value.
        aliases.put(columnName, value);
        return this;
    }

    public SQLUpdateBuilder withExcludedNullValues() {
        excludeNullValues = true;
        return this;
    }

    public String buildUpdateSet() {
        return aliases.entrySet().stream()
                .filter(this::excludeNullValue)
                .map(e -> e.getKey() + " = :" + e.getKey())
                .collect(Collectors.joining(", "));
    }

    public MapSqlParameterSource buildMapParameters() {
        MapSqlParameterSource params = new MapSqlParameterSource();
        aliases.entrySet().stream().filter(this::excludeNullValue).forEach(e -> params.addValue(e.getKey(), e.getValue()));
        return params;
    }

    private boolean excludeNullValue(Map.Entry<String, Object> e) {
        return !excludeNullValues || notNullOrEmptyString(e.getValue());
    }

    private boolean notNullOrEmptyString(Object o) {
        // With exclusion on, null values and blank strings such as "  " are dropped, while any
        // other object is kept.
        return o != null && (!(o instanceof String) || !StringUtils.isBlank((String) o));
    }
}
