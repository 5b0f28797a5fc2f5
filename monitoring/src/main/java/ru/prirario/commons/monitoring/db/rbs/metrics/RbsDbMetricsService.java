/*
 * Builds the tree of DB metrics from Properties, one RbsDbMetricPerThread per thread mnemonic with
 * its RbsDbMetricPerQuery entries, and keeps it with an optional connection pool and an optional
 * JMX name. Counters in the tree are raised by other code; this class reads them to print a
 * summary and to serve the TotalCommitCount JMX attribute. configure fails fast with
 * MissConfigurationException on a missing key, and when metrics are off returns the same empty
 * shape as configureWithDummyMetrics. Pool and JMX name are set after construction and may be read
 * from other threads, hence volatile.
 */
package ru.prirario.commons.monitoring.db.rbs.metrics;

import static ru.prirario.commons.monitoring.db.rbs.metrics.RbsDbMetricsProperties.*;

import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Properties;
import java.util.stream.Collectors;

import javax.management.JMException;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.StandardMBean;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.prirario.commons.monitoring.db.MonitorableConnectionPool;
import ru.prirario.commons.monitoring.db.rbs.metrics.config.RbsDbMetricPerQuery;
import ru.prirario.commons.monitoring.db.rbs.metrics.config.RbsDbMetricPerThread;
import ru.prirario.commons.monitoring.db.rbs.metrics.config.RbsDbMetrics;
import ru.prirario.commons.monitoring.db.rbs.metrics.config.RbsDbMetricsLoggingConfig;
import ru.prirario.commons.monitoring.db.rbs.metrics.exception.JmxTotalCommitCounterNotInitialized;
import ru.prirario.commons.monitoring.db.rbs.metrics.exception.MissConfigurationException;
import ru.prirario.commons.monitoring.db.rbs.metrics.exception.QueryMetricNotFound;
import ru.prirario.commons.monitoring.db.rbs.metrics.exception.ThreadMetricNotFound;

/**
 * Метрики соединений с БД, настроенные из Properties с ключами {@link RbsDbMetricsProperties}:
 * <pre>
 * rbs.db.metrics.enable=true
 * rbs.db.metrics.commit.log.enable=false
 * rbs.db.metrics.commit.stacktrace.log.enable=false
 * rbs.db.metrics.jmx.commit.metric.enable=true
 * rbs.db.metrics.jmx.commit.metric.name=ru.prirario:type=DbMetrics,name=TotalCommits
 * rbs.db.metrics.thread.metrics=workers
 * rbs.db.metrics.workers.thread.name.regex=worker-.*
 * rbs.db.metrics.workers.query.metrics=selects
 * rbs.db.metrics.workers.selects.regex=select .*
 * rbs.db.metrics.workers.selects.exclude.classes=SomeDao,OtherDao
 * </pre>
 * Флаги enable по умолчанию true, флаги логирования - false.
 */
public class RbsDbMetricsService {

    private static final Logger logger = LoggerFactory.getLogger(RbsDbMetricsService.class);

    private final RbsDbMetrics metrics;
    /**
     * Set after construction, possibly by another thread; metricsToPrintableString reads it once
     * into a local so the null check and the reads use the same pool.
     */
    private volatile MonitorableConnectionPool monitorableConnectionPool;
    private volatile ObjectName totalCommitCountJmxMetricName;

    private RbsDbMetricsService(RbsDbMetrics metrics) {
        this.metrics = metrics;
    }

    /**
     * @return сервис без метрик по потокам: считается только общее число коммитов
     */
    public static RbsDbMetricsService configureWithDummyMetrics() {
        // Logging off and no thread metrics, so only the total commit counter, and the JMX metric
        // if created later, carry data.
        return new RbsDbMetricsService(new RbsDbMetrics(new RbsDbMetricsLoggingConfig(false, false), Collections.emptyList()));
    }

    /**
     * @throws MissConfigurationException если не задан обязательный ключ
     */
    public static RbsDbMetricsService configure(Properties properties) {
        Objects.requireNonNull(properties, "properties");
        // An absent or blank enable flag counts as true; when false no other key is read or
        // required and no JMX metric is registered.
        if (!flag(properties, key(ENABLE_POSTFIX), true)) {
            return configureWithDummyMetrics();
        }
        List<RbsDbMetricPerThread> threadMetrics = new ArrayList<>();
        // The thread list key is required once enabled, yet a value such as "," passes that check
        // and yields no threads, because split and the filter drop the empty pieces.
        for (String thread : list(required(properties, key(THREAD_METRICS_POSTFIX)))) {
            List<RbsDbMetricPerQuery> queryMetrics = new ArrayList<>();
            // Queries are optional per thread: no key gives an empty list, but each listed query
            // then needs its own regex key.
            String queries = properties.getProperty(key(thread, QUERY_METRICS_POSTFIX));
            for (String query : list(queries)) {
                queryMetrics.add(new RbsDbMetricPerQuery(query,
                        required(properties, key(thread, query, QUERY_REGEX_POSTFIX)),
                        flag(properties, key(thread, query, ENABLE_POSTFIX), true),
                        list(properties.getProperty(key(thread, query, QUERY_EXCLUDE_CLASSES_POSTFIX)))));
            }
            // Per-thread logging keys are read under prefix.thread instead of the top-level
            // prefix, and default to false.
            threadMetrics.add(new RbsDbMetricPerThread(thread,
                    required(properties, key(thread, THREAD_NAME_REGEX_POSTFIX)),
                    flag(properties, key(thread, ENABLE_POSTFIX), true),
                    loggingConfig(properties, RBS_DB_METRICS_PROPERTY_PREFIX + "." + thread),
                    queryMetrics));
        }
        RbsDbMetricsService service = new RbsDbMetricsService(
                new RbsDbMetrics(loggingConfig(properties, RBS_DB_METRICS_PROPERTY_PREFIX), threadMetrics));
        // This flag defaults to false when absent, unlike the enable flags, and the name key is
        // required only when it is true; the service must already exist because the MBean reads
        // its metrics.
        if (flag(properties, key(JMX_COMMIT_METRIC_ENABLE_POSTFIX), false)) {
            service.createTotalCommitCountJmxMetric(required(properties, key(JMX_COMMIT_METRIC_NAME_POSTFIX)));
        }
        return service;
    }

    public RbsDbMetrics getMetrics() {
        return metrics;
    }

    /**
     * Запомнить пул соединений для вывода его показателей и включить логирование получения соединений
     */
    public void setMonitorableConnectionPool(MonitorableConnectionPool monitorableConnectionPool) {
        // Null is refused before anything is stored; a later call replaces the pool and enables
        // monitoring on the new one, doing nothing to the previous one.
        this.monitorableConnectionPool = Objects.requireNonNull(monitorableConnectionPool, "monitorableConnectionPool");
        monitorableConnectionPool.enableConnectionAcquiringMonitor();
    }

    /**
     * @throws ThreadMetricNotFound если метрики потоков с такой мнемоникой нет
     */
    public RbsDbMetricPerThread getThreadMetric(String threadMnemonic) {
        // Linear search returning the first match, so a repeated mnemonic in the configuration
        // makes later entries unreachable here.
        return metrics.getThreadMetrics().stream()
                .filter(tm -> tm.getMnemonic().equals(threadMnemonic))
                .findFirst()
                .orElseThrow(() -> new ThreadMetricNotFound(threadMnemonic));
    }

    /**
     * @throws QueryMetricNotFound если у метрики потоков нет метрики запросов с такой мнемоникой
     */
    public RbsDbMetricPerQuery getQueryMetric(String threadMnemonic, String queryMnemonic) {
        // A missing thread throws ThreadMetricNotFound before any query is looked up.
        return getThreadMetric(threadMnemonic).getQueryMetrics().stream()
                .filter(qm -> qm.getMnemonic().equals(queryMnemonic))
                .findFirst()
                .orElseThrow(() -> new QueryMetricNotFound(threadMnemonic, queryMnemonic));
    }

    /**
     * Зарегистрировать в платформенном MBeanServer метрику общего числа коммитов (атрибут TotalCommitCount)
     */
    public void createTotalCommitCountJmxMetric(String objectName) {
        try {
            // A malformed name throws MalformedObjectNameException, a JMException, so it ends up
            // as the IllegalArgumentException below.
            ObjectName name = new ObjectName(objectName);
            MBeanServer server = ManagementFactory.getPlatformMBeanServer();
            // An MBean already registered under the name is removed first, so calling this again
            // replaces it instead of failing with InstanceAlreadyExistsException.
            if (server.isRegistered(name)) {
                server.unregisterMBean(name);
            }
            // StandardMBean with the interface given explicitly exposes just that getter, as a
            // read-only attribute named TotalCommitCount.
            server.registerMBean(new StandardMBean(new TotalCommitCounter(), TotalCommitCounterMBean.class), name);
            totalCommitCountJmxMetricName = name;
            logger.info("JMX total commit count metric registered as {}", name);
        } catch (JMException e) {
            throw new IllegalArgumentException("Can't register JMX metric " + objectName, e);
        }
    }

    /**
     * @throws JmxTotalCommitCounterNotInitialized если метрика не создана
     */
    public ObjectName getTotalCommitCountJmxMetricName() {
        if (totalCommitCountJmxMetricName == null) {
            throw new JmxTotalCommitCounterNotInitialized();
        }
        return totalCommitCountJmxMetricName;
    }

    public String metricsToPrintableString() {
        // Sample shape: RbsDbMetrics [totalCommits=5, pool=main total=10 busy=2 idle=8 max=20],
        // then one indented line per thread and per query; disabled entries are printed too.
        StringBuilder result = new StringBuilder("RbsDbMetrics [totalCommits=").append(metrics.getTotalCommitCount());
        MonitorableConnectionPool pool = monitorableConnectionPool;
        // The pool part is left out until setMonitorableConnectionPool has been called.
        if (pool != null) {
            result.append(", pool=").append(pool.getPoolName())
                    .append(" total=").append(pool.getTotalConnections())
                    .append(" busy=").append(pool.getBusyConnections())
                    .append(" idle=").append(pool.getIdleConnections())
                    .append(" max=").append(pool.getMaxPoolSize());
        }
        result.append(']');
        for (RbsDbMetricPerThread tm : metrics.getThreadMetrics()) {
            result.append("\n  thread ").append(tm.getMnemonic()).append(" [").append(tm.getThreadNameRegex())
                    .append("]: commits=").append(tm.getCommitCount());
            for (RbsDbMetricPerQuery qm : tm.getQueryMetrics()) {
                result.append("\n    query ").append(qm.getMnemonic()).append(" [").append(qm.getQueryRegex())
                        .append("]: count=").append(qm.getQueriesCount());
            }
        }
        return result.toString();
    }

    /**
     * Public because JMX introspection requires a public management interface.
     */
    public interface TotalCommitCounterMBean {
        long getTotalCommitCount();
    }

    /**
     * Inner rather than static, so each call reads the live counter of this service's metrics.
     */
    private class TotalCommitCounter implements TotalCommitCounterMBean {
        @Override
        public long getTotalCommitCount() {
            return metrics.getTotalCommitCount();
        }
    }

    private static RbsDbMetricsLoggingConfig loggingConfig(Properties properties, String prefix) {
        return new RbsDbMetricsLoggingConfig(
                flag(properties, prefix + "." + COMMIT_LOG_POSTFIX, false),
                flag(properties, prefix + "." + COMMIT_STACKTRACE_LOG_POSTFIX, false));
    }

    private static String key(String... parts) {
        // key("workers", "selects", QUERY_REGEX_POSTFIX) gives the prefix, workers, selects and
        // that postfix joined by dots.
        return RBS_DB_METRICS_PROPERTY_PREFIX + "." + String.join(".", parts);
    }

    private static String required(Properties properties, String key) {
        String value = properties.getProperty(key);
        // Blank counts as missing; the value returned is trimmed.
        if (StringUtils.isBlank(value)) {
            throw new MissConfigurationException("Missing required property " + key);
        }
        return value.trim();
    }

    private static boolean flag(Properties properties, String key, boolean defaultValue) {
        String value = properties.getProperty(key);
        // Blank gives the default; other text is true only if it equals true ignoring case, so yes
        // gives false.
        return StringUtils.isBlank(value) ? defaultValue : Boolean.parseBoolean(value.trim());
    }

    private static List<String> list(String value) {
        // Splits on commas, trims and drops empty pieces: " a, ,b " gives [a, b]; null or blank
        // gives an empty list.
        if (StringUtils.isBlank(value)) {
            return Collections.emptyList();
        }
        return Arrays.stream(value.split(",")).map(String::trim).filter(StringUtils::isNotEmpty).collect(Collectors.toList());
    }
}
