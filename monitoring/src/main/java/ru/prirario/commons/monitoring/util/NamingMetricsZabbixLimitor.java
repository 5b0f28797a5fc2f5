package ru.prirario.commons.monitoring.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Фильтрация наименований метрик Zabbix
 */

public class NamingMetricsZabbixLimitor {

    private static String enabledChars = "A-Za-z0-9_\\.";
    private static Pattern validCharacters = Pattern.compile("^[" + enabledChars + "]+$");
    private static Pattern replace = Pattern.compile("[^" + enabledChars + "]");

    /**
     * The argument is pasted inside square brackets, so it must be character-class content such as
     * "A-Za-z0-9_", not a full pattern. Both patterns are rebuilt from it.
     */
    public static void setRegex(String regex) {
        enabledChars = regex;
        validCharacters = Pattern.compile("^[" + enabledChars + "]+$");
        replace = Pattern.compile("[^" + enabledChars + "]");
    }

    /**
     * Получить корректное наименование метрики
     *
     * @param metricName наименование метрики (допустимые символы A-Z, a-z, 0-9, и _ . .)
     * @return валидное наименование метрики
     */
    public static String getValidMetricName(String metricName) {
        Matcher matcher = validCharacters.matcher(metricName);
        // Each disallowed character becomes "_", so "cpu load%" gives "cpu_load_". An empty name
        // fails the "+" match and comes back empty.
        if (!matcher.matches()) {
            return replace.matcher(metricName).replaceAll("_");
        }
        return metricName;
    }
}
