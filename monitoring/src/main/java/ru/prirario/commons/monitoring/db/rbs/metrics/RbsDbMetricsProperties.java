/*
 * Holds the parts of the database metrics configuration keys: one shared prefix and the postfixes
 * that name each switch or value under it.
 */
package ru.prirario.commons.monitoring.db.rbs.metrics;

@SuppressWarnings("WeakerAccess")
public interface RbsDbMetricsProperties {

    /**
     * Neither this prefix nor any postfix carries a leading or trailing dot.
     */
    String RBS_DB_METRICS_PROPERTY_PREFIX = "rbs.db.metrics";

    String COMMIT_LOG_POSTFIX = "commit.log.enable";
    String COMMIT_STACKTRACE_LOG_POSTFIX = "commit.stacktrace.log.enable";
    String ENABLE_POSTFIX = "enable";
    String JMX_COMMIT_METRIC_ENABLE_POSTFIX = "jmx.commit.metric.enable";
    String JMX_COMMIT_METRIC_NAME_POSTFIX = "jmx.commit.metric.name";
    String THREAD_METRICS_POSTFIX = "thread.metrics";
    String THREAD_NAME_REGEX_POSTFIX = "thread.name.regex";
    String QUERY_METRICS_POSTFIX = "query.metrics";
    String QUERY_REGEX_POSTFIX = "regex";
    String QUERY_EXCLUDE_CLASSES_POSTFIX = "exclude.classes";
}
