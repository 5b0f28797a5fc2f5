/*
 * Static helpers that update RbsDbMetrics counters when a commit or an SQL statement happens on
 * the calling thread. Both update paths first pick the thread metrics that are enabled and whose
 * name regex matches the current thread's name. A commit raises the global count and the count of
 * each picked thread metric. A statement raises the count of each enabled query metric whose regex
 * matches the lowercased query, unless one of that metric's excluded classes is on the current
 * call stack.
 */
package ru.prirario.commons.monitoring.db.rbs.metrics.proxy;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.prirario.commons.monitoring.db.rbs.metrics.config.RbsDbMetricPerQuery;
import ru.prirario.commons.monitoring.db.rbs.metrics.config.RbsDbMetricPerThread;
import ru.prirario.commons.monitoring.db.rbs.metrics.config.RbsDbMetrics;
import ru.prirario.commons.monitoring.db.rbs.metrics.config.RbsDbMetricsLoggingConfig;

public class RbsDbMetricsProxyUtils {
    private static final Logger logger = LoggerFactory.getLogger(RbsDbMetricsProxyUtils.class);

    /**
     * The total count rises on every commit, even when no thread metric matches. Logging needs
     * both the global and the per-thread config to allow it, and stack-trace logging wins over the
     * plain line.
     */
    static void updateMetricsForCommit(RbsDbMetrics metrics) {
        metrics.incrementTotalCommitCount();

        getAvailableThreadMetrics(metrics).forEach(tm -> {
            RbsDbMetricsLoggingConfig externalLoggingConfig = metrics.getLoggingConfig();
            RbsDbMetricsLoggingConfig loggingConfig = tm.getLoggingConfig();
            if (externalLoggingConfig.isCommitStackTraceLoggingEnabled() && loggingConfig.isCommitStackTraceLoggingEnabled()) {
                logger.debug("Commit [threadMetric={}] StackTrace:\n{}", tm.getMnemonic(),
                    Arrays.stream(Thread.currentThread().getStackTrace()).map(Objects::toString).collect(Collectors.joining("\n")));
            } else if (externalLoggingConfig.isCommitLoggingEnabled() && loggingConfig.isCommitLoggingEnabled()) {
                logger.debug("Commit [threadMetric={}]", tm.getMnemonic());
            }

            // Counted whether or not anything was logged.
            tm.incrementCommitCount();
        });
    }

    static void updateMetricsForStatement(RbsDbMetrics metrics, String query) {
        // Null, empty or whitespace-only queries change no counter.
        if (StringUtils.isBlank(query)) {
            return;
        }

        // The query is lowercased before matching, so query regexes need lower-case letters to
        // match, and String.matches requires the whole query to match.
        getAvailableThreadMetrics(metrics).forEach(tm ->
            tm.getQueryMetrics().stream().filter(qm -> qm.isEnabled() && query.toLowerCase().matches(qm.getQueryRegex())).forEach(qm -> {
                if (isExclude(qm)) return;

                qm.incrementQueriesCount();
            })
        );
    }

    /**
     * @return all {@link RbsDbMetricPerThread} objects that are allowed for use by regular expressions
     */
    static List<RbsDbMetricPerThread> getAvailableThreadMetrics(RbsDbMetrics metrics) {
        // String.matches needs the entire thread name to match, so "worker" does not match a
        // thread named "worker-1", but "worker-.*" does.
        String currentThreadName = Thread.currentThread().getName();
        return metrics.getThreadMetrics().stream()
            .filter(tm -> tm.isEnabled() && currentThreadName.matches(tm.getThreadNameRegex()))
            .collect(Collectors.toList());
    }

    static boolean isExclude(RbsDbMetricPerQuery queryMetric) {
        if (queryMetric.getExcludeClasses().isEmpty()) {
            return false;
        }

        // Each frame's fully qualified class name is checked for a substring, so an entry "dao"
        // excludes any class whose name contains it; the exclusion applies only to this query
        // metric.
        for (StackTraceElement element : Thread.currentThread().getStackTrace()) {
            for (String excludeClass : queryMetric.getExcludeClasses()) {
                if (element.getClassName().contains(excludeClass)) {
                    return true;
                }
            }
        }

        return false;
    }
}
