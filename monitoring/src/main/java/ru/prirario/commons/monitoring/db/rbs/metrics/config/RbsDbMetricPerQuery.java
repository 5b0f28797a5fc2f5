/*
 * Holds the settings of one query metric, a mnemonic, a regex, an enabled flag and classes to
 * exclude, with a counter of matching queries. Only storage lives here: matching and the enabled
 * check are left to the code that calls incrementQueriesCount.
 */
package ru.prirario.commons.monitoring.db.rbs.metrics.config;

import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Счетчик запросов, текст которых (в нижнем регистре) совпадает с регулярным выражением
 */
public class RbsDbMetricPerQuery {

    private final String mnemonic;
    private final String queryRegex;
    private final boolean enabled;
    private final List<String> excludeClasses;
    /**
     * AtomicLong because many connections may count at once; it only grows, with no reset.
     */
    private final AtomicLong queriesCount = new AtomicLong();

    public RbsDbMetricPerQuery(String mnemonic, String queryRegex, boolean enabled, List<String> excludeClasses) {
        this.mnemonic = mnemonic;
        this.queryRegex = queryRegex;
        this.enabled = enabled;
        this.excludeClasses = excludeClasses;
    }

    public String getMnemonic() {
        return mnemonic;
    }

    public String getQueryRegex() {
        return queryRegex;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * @return части имен классов, вызовы из которых не считаются
     */
    public List<String> getExcludeClasses() {
        return excludeClasses;
    }

    public void incrementQueriesCount() {
        queriesCount.incrementAndGet();
    }

    public long getQueriesCount() {
        return queriesCount.get();
    }
}
