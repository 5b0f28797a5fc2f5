/*
 * Shares test infrastructure across the whole JVM: one database DataSource, created on first use
 * and given the schema script once, and one Hazelcast member, created on first use.
 * newHazelcastMember also builds extra members that join it. Both lazy getters are synchronized,
 * so concurrent first calls build a single instance. Nothing here closes either instance. Payment
 * is the common task payload.
 */
package ru.prirario.commons.cluster;

import com.hazelcast.config.Config;
import com.hazelcast.config.JoinConfig;
import com.hazelcast.config.NetworkConfig;
import com.hazelcast.core.Hazelcast;
import com.hazelcast.core.HazelcastInstance;

import java.io.Serializable;
import java.util.Objects;

import javax.sql.DataSource;

import org.springframework.core.io.ClassPathResource;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.jdbc.datasource.init.ResourceDatabasePopulator;

/**
 * Hosts of the cluster tests: PostgreSQL from the db.* system properties with the module's schema,
 * and Hazelcast members that keep all traffic on loopback.
 */
public final class TestEnvironment {

    private static DataSource dataSource;
    private static HazelcastInstance hazelcast;

    private TestEnvironment() {}

    public static synchronized DataSource dataSource() {
        if (dataSource == null) {
            dataSource = new DriverManagerDataSource(System.getProperty("db.url"),
                    System.getProperty("db.user"), System.getProperty("db.password"));
            // The script runs only when the field was null, so it runs on the first call and is
            // skipped on every later one.
            new ResourceDatabasePopulator(new ClassPathResource("ru/prirario/commons/cluster/schema.sql")).execute(dataSource);
        }
        return dataSource;
    }

    public static synchronized HazelcastInstance hazelcast() {
        if (hazelcast == null) {
            hazelcast = newHazelcastMember();
        }
        return hazelcast;
    }

    public static HazelcastInstance newHazelcastMember() {
        Config config = new Config();
        config.getGroupConfig().setName("prirario-test");
        config.setProperty("hazelcast.phone.home.enabled", "false");
        config.setProperty("hazelcast.socket.bind.any", "false");
        config.setProperty("hazelcast.logging.type", "slf4j");
        NetworkConfig network = config.getNetworkConfig();
        network.setPort(5701).setPortAutoIncrement(true);
        network.getInterfaces().setEnabled(true).addInterface("127.0.0.1");
        JoinConfig join = network.getJoin();
        join.getMulticastConfig().setEnabled(false);
        join.getAwsConfig().setEnabled(false);
        join.getTcpIpConfig().setEnabled(true).addMember("127.0.0.1");
        return Hazelcast.newHazelcastInstance(config);
    }

    /**
     * Payload of the tests: serializable by Java and by Jackson.
     */
    public static class Payment implements Serializable {
        public String id;
        public int amount;

        public Payment() {
        }

        public Payment(String id, int amount) {
            this.id = id;
            this.amount = amount;
        }

        @Override
        public boolean equals(Object o) {
            // Using instanceof makes null or any other type return false. The id is compared
            // null-safely, so two payloads with a null id and equal amounts are equal.
            return o instanceof Payment && Objects.equals(id, ((Payment) o).id) && amount == ((Payment) o).amount;
        }

        @Override
        public int hashCode() {
            return Objects.hash(id, amount);
        }
    }
}
