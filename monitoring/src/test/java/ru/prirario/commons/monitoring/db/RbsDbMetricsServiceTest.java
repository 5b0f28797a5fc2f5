/*
 * Configures an RbsDbMetricsService from properties, then runs the same transaction twice through
 * a SessionIdLoggingConnectionPoolDataSourceProxy: once on a thread named worker-1 and once on the
 * test thread. It then checks the global and per-group counters, the JMX attribute, the printable
 * summary and the output of the periodic printer. A second test checks that incomplete properties
 * are refused and that disabling the metrics gives an empty service. The database comes from the
 * Hikari helper of the proxy test.
 */
package ru.prirario.commons.monitoring.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.zaxxer.hikari.HikariDataSource;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.management.ManagementFactory;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.Properties;

import org.junit.Test;

import ru.prirario.commons.monitoring.db.rbs.metrics.RbsDbMetricsService;
import ru.prirario.commons.monitoring.db.rbs.metrics.exception.JmxTotalCommitCounterNotInitialized;
import ru.prirario.commons.monitoring.db.rbs.metrics.exception.MissConfigurationException;
import ru.prirario.commons.monitoring.db.rbs.metrics.exception.QueryMetricNotFound;
import ru.prirario.commons.monitoring.db.rbs.metrics.exception.ThreadMetricNotFound;
import ru.prirario.commons.monitoring.threads.RbsDbMetricsPrinter;

public class RbsDbMetricsServiceTest {

    /**
     * Defines one thread group, "workers", selected by a thread-name regex, with commit logging,
     * two query metrics on the same regex, and a JMX commit counter. "excluded" differs from
     * "selects" only by excluding this test class, and the test expects it to count nothing.
     */
    private static Properties properties() {
        Properties properties = new Properties();
        properties.setProperty("rbs.db.metrics.thread.metrics", "workers");
        properties.setProperty("rbs.db.metrics.workers.thread.name.regex", "worker-.*");
        properties.setProperty("rbs.db.metrics.workers.commit.log.enable", "true");
        properties.setProperty("rbs.db.metrics.workers.query.metrics", "selects,excluded");
        properties.setProperty("rbs.db.metrics.workers.selects.regex", "select .*");
        properties.setProperty("rbs.db.metrics.workers.excluded.regex", "select .*");
        properties.setProperty("rbs.db.metrics.workers.excluded.exclude.classes", "RbsDbMetricsServiceTest");
        properties.setProperty("rbs.db.metrics.jmx.commit.metric.enable", "true");
        properties.setProperty("rbs.db.metrics.jmx.commit.metric.name", "ru.prirario.commons:type=DbMetrics,name=TotalCommits");
        return properties;
    }

    /**
     * One transaction made of a prepared SELECT, a plain SELECT and a DDL update. Autocommit is
     * switched off, so the work ends through the explicit commit() call.
     */
    private static void work(SessionIdLoggingConnectionPoolDataSourceProxy proxy) throws Exception {
        try (Connection connection = proxy.getConnection()) {
            connection.setAutoCommit(false);
            try (PreparedStatement statement = connection.prepareStatement("SELECT 1")) {
                statement.executeQuery().close();
            }
            try (Statement statement = connection.createStatement()) {
                statement.executeQuery("SELECT 2").close();
                statement.executeUpdate("CREATE TEMPORARY TABLE IF NOT EXISTS metrics_test (id int)");
            }
            connection.commit();
        }
    }

    @Test
    public void countsCommitsAndStatementsPerThread() throws Exception {
        RbsDbMetricsService service = RbsDbMetricsService.configure(properties());
        try (HikariDataSource dataSource = SessionIdLoggingConnectionPoolDataSourceProxyTest.hikari("metrics-test")) {
            SessionIdLoggingConnectionPoolDataSourceProxy proxy =
                    new SessionIdLoggingConnectionPoolDataSourceProxy(dataSource, "metrics-test", service);
            // A one-slot array lets the lambda pass an exception back to the test thread, because
            // a captured local must be effectively final.
            Exception[] failure = new Exception[1];
            Thread worker = new Thread(() -> {
                try {
                    work(proxy);
                } catch (Exception e) {
                    failure[0] = e;
                }
            }, "worker-1");
            worker.start();
            // join comes before failure[0] is read, so the worker has finished and its write is
            // visible; any exception is then rethrown here.
            worker.join();
            if (failure[0] != null) {
                throw failure[0];
            }
            // The test thread's name does not match worker-.*, so this run adds to the total
            // commit count but not to the workers group.
            work(proxy);
        }

        // The expected numbers follow from the two runs: two commits in total, one of them on
        // worker-1 for the group, and the worker run's two SELECT statements counted under
        // "selects".
        assertEquals(2, service.getMetrics().getTotalCommitCount());
        assertEquals(1, service.getThreadMetric("workers").getCommitCount());
        assertEquals(2, service.getQueryMetric("workers", "selects").getQueriesCount());
        assertEquals(0, service.getQueryMetric("workers", "excluded").getQueriesCount());
        // The same total is read through the platform MBean server, under the name the service
        // registered, as a Long attribute.
        assertEquals(2L, ManagementFactory.getPlatformMBeanServer()
                .getAttribute(service.getTotalCommitCountJmxMetricName(), "TotalCommitCount"));
        // Unknown group names and unknown metric names raise dedicated exceptions.
        assertThrows(ThreadMetricNotFound.class, () -> service.getThreadMetric("web"));
        assertThrows(QueryMetricNotFound.class, () -> service.getQueryMetric("workers", "updates"));

        String printable = service.metricsToPrintableString();
        assertTrue(printable, printable.contains("totalCommits=2, pool=metrics-test"));
        assertTrue(printable, printable.contains("query selects [select .*]: count=2"));

        // The printer runs with a 1000 ms period. stderr is swapped for a UTF-8 buffer so the
        // output can be searched, and the finally block restores it even if the sleep is
        // interrupted.
        RbsDbMetricsPrinter printer = new RbsDbMetricsPrinter(service, 1000);
        PrintStream err = System.err;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        System.setErr(new PrintStream(captured, true, "UTF-8"));
        try {
            printer.start();
            // 1500 ms leaves time for a print at the 1000 ms period.
            Thread.sleep(1500);
        } finally {
            printer.stop();
            System.setErr(err);
        }
        assertTrue(captured.toString("UTF-8").contains(printable));
        // A 10 ms period is refused by the constructor.
        assertThrows(IllegalArgumentException.class, () -> new RbsDbMetricsPrinter(service, 10));
    }

    @Test
    public void refusesIncompleteConfiguration() {
        // configure must throw when one query regex is removed, and also when no properties are
        // given at all.
        Properties missingQueryRegex = properties();
        missingQueryRegex.remove("rbs.db.metrics.workers.selects.regex");
        assertThrows(MissConfigurationException.class, () -> RbsDbMetricsService.configure(missingQueryRegex));
        Properties missingThreads = new Properties();
        assertThrows(MissConfigurationException.class, () -> RbsDbMetricsService.configure(missingThreads));

        // With rbs.db.metrics.enable set to false, configure returns a service with no thread
        // metrics and no JMX counter, so asking for the counter name throws.
        Properties disabled = new Properties();
        disabled.setProperty("rbs.db.metrics.enable", "false");
        RbsDbMetricsService dummy = RbsDbMetricsService.configure(disabled);
        assertTrue(dummy.getMetrics().getThreadMetrics().isEmpty());
        assertThrows(JmxTotalCommitCounterNotInitialized.class, dummy::getTotalCommitCountJmxMetricName);
    }
}
