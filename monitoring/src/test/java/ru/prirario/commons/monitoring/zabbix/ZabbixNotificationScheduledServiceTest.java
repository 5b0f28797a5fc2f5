/*
 * Runs a ZabbixNotificationScheduledService against a local ZabbixTrapper stub. It waits for the
 * discovery message, one per-object metric and a health value of 1, then makes the object supplier
 * throw and waits for health to become 0. It also checks that the properties builder refuses equal
 * initial delays and that invalid characters in metric names are replaced.
 */
package ru.prirario.commons.monitoring.zabbix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Predicate;

import org.junit.Test;

import ru.prirario.commons.monitoring.util.NamingMetricsZabbixLimitor;
import ru.prirario.commons.monitoring.zabbix.sender.DefaultZabbixSender;
import ru.prirario.commons.monitoring.zabbix.service.ZabbixSenderService;
import ru.prirario.commons.monitoring.zabbix.service.scheduled.AbstractZabbixMonitorableObject;
import ru.prirario.commons.monitoring.zabbix.service.scheduled.ZabbixNotificationScheduledService;
import ru.prirario.commons.monitoring.zabbix.service.scheduled.ZabbixScheduledServiceProperties;
import ru.prirario.commons.monitoring.zabbix.service.scheduled.ZabbixScheduledServicePropertiesBuilder;
import ru.prirario.commons.stubs.ZabbixTrapper;

public class ZabbixNotificationScheduledServiceTest {

    /**
     * Both schedules repeat every 300 ms. The template cert.days[%s] is filled with each object's
     * hash to form its metric key.
     */
    private static ZabbixScheduledServicePropertiesBuilder properties(long initialDiscoveryDelay, long initialMetricsDelay) {
        return ZabbixScheduledServicePropertiesBuilder.aZabbixScheduledServiceProperties()
                .withInitialDiscoveryDelay(initialDiscoveryDelay)
                .withDiscoveryDelayMillis(300)
                .withInitialMetricsDelay(initialMetricsDelay)
                .withMetricsDelayMillis(300)
                .withMetricHost("app")
                .withDiscoveryMetricKey("certs.discovery")
                .withHealthMetricKey("app.health")
                .withMetricKeyTemplate("cert.days[%s]");
    }

    /**
     * Polls the trapper every 20 ms for up to 5 s and returns the first received item that
     * matches. Each pass rescans everything received so far, so items that arrived earlier also
     * match.
     */
    private static JsonNode await(ZabbixTrapper trapper, Predicate<JsonNode> condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < deadline) {
            for (JsonNode item : trapper.getReceived()) {
                if (condition.test(item)) {
                    return item;
                }
            }
            Thread.sleep(20);
        }
        throw new AssertionError("trapper did not receive the expected item");
    }

    @Test
    public void sendsDiscoveryMetricsAndHealth() throws Exception {
        AtomicBoolean failing = new AtomicBoolean();
        // Two objects whose hash is their alias, so discovery lists a and b and the metric for b
        // is cert.days[b] with value 20.
        List<Certificate> certificates = Arrays.asList(new Certificate("a", "10"), new Certificate("b", "20"));
        try (ZabbixTrapper trapper = ZabbixTrapper.start(0)) {
            ZabbixSenderService senderService = new ZabbixSenderService(
                    new DefaultZabbixSender("127.0.0.1", trapper.getPort(), 1000, 2000), 1, 100);
            ZabbixNotificationScheduledService<Certificate> service = new ZabbixNotificationScheduledService<>(
                    senderService, () -> {
                        if (failing.get()) {
                            throw new IllegalStateException("supplier fails");
                        }
                        return certificates;
                    }, properties(0, 50).build());
            try {
                JsonNode discovery = await(trapper, i -> i.get("key").asText().equals("certs.discovery"));
                assertEquals("{\"data\":[{\"{#HASH}\":\"a\"},{\"{#HASH}\":\"b\"}]}", discovery.get("value").asText());
                assertEquals("20", await(trapper, i -> i.get("key").asText().equals("cert.days[b]")).get("value").asText());
                await(trapper, i -> i.get("key").asText().equals("app.health") && i.get("value").asText().equals("1"));

                // Once the supplier throws, the service is expected to keep running and report
                // health 0.
                failing.set(true);
                await(trapper, i -> i.get("key").asText().equals("app.health") && i.get("value").asText().equals("0"));
            } finally {
                // shutdown runs in finally so the scheduled tasks stop before the trapper is
                // closed.
                service.shutdown();
            }
        }
        assertThrows(IllegalArgumentException.class, () -> properties(100, 100).build());
    }

    @Test
    public void replacesInvalidCharactersInMetricNames() {
        // A space and a slash become underscores, while letters, digits, dots and underscores are
        // kept.
        assertEquals("cert_days_a.b", NamingMetricsZabbixLimitor.getValidMetricName("cert days/a.b"));
        assertEquals("valid_name.1", NamingMetricsZabbixLimitor.getValidMetricName("valid_name.1"));
    }

    /**
     * Monitorable test object: the alias and an identity function go to the base class, and
     * discovery shows the alias as the hash. getValue returns the fixed days string.
     */
    static class Certificate extends AbstractZabbixMonitorableObject<String> {
        private final String days;

        Certificate(String alias, String days) {
            super(alias, a -> a);
            this.days = days;
        }

        @Override
        public String getValue() {
            return days;
        }
    }
}
