/*
 * Builds a CustomPropertiesFactoryBean from default files, in-memory database properties and
 * external files. It then checks the merged result, each layer on its own, and the report the bean
 * prints to System.err. The expectations show the layer order default, database, external, with
 * later layers winning. Trimming is expected in the default layer but not in the external one.
 * Names matching the given pattern, or returned by the visibility query, are masked. printActive
 * is expected to compare each database-layer value with the current row in system_settings.
 */
package ru.prirario.commons.spring.configs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Collections;
import java.util.Properties;

import org.junit.Test;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.Resource;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.jdbc.datasource.init.ResourceDatabasePopulator;

public class CustomPropertiesFactoryBeanTest {

    @Test
    public void mergesLayersTrimsAndMasks() throws Exception {
        DriverManagerDataSource dataSource = new DriverManagerDataSource(System.getProperty("db.url"),
                System.getProperty("db.user"), System.getProperty("db.password"));
        // Runs the script to prepare the table, then the DELETE clears it so the inserts below are
        // the only rows.
        new ResourceDatabasePopulator(new ClassPathResource("ru/prirario/commons/spring/configs/system_settings.sql"))
                .execute(dataSource);
        JdbcTemplate jdbc = new JdbcTemplate(dataSource);
        jdbc.update("DELETE FROM system_settings");
        jdbc.update("INSERT INTO system_settings (name, value, visibility) VALUES ('b', 'database-now', 'VISIBLE'),"
                + " ('token', 'hidden-token', 'HIDDEN'), ('db.password', 'new-secret', 'VISIBLE')");

        Properties database = new Properties();
        database.setProperty("b", "database");
        database.setProperty("c", "database");
        database.setProperty("token", "hidden-token");

        // The pattern .*password marks db.password for masking by name, while token is masked
        // because the visibility query returns it.
        CustomPropertiesFactoryBean factory = new CustomPropertiesFactoryBean(Collections.singleton(".*password"));
        factory.setDefaultLocations(new Resource[]{new ClassPathResource("layers/default.properties")});
        factory.setDatabaseProperties(new Properties[]{database});
        factory.setExternalLocations(new Resource[]{new ClassPathResource("layers/external.properties"),
                new ClassPathResource("layers/missing.properties")});
        factory.setDataSource(dataSource);
        factory.setVisibilitySqlQuery("SELECT name FROM system_settings WHERE visibility = 'HIDDEN'");

        String printed = captureErr(factory::afterPropertiesSet);
        Properties result = factory.getObject();
        assertEquals("default", result.getProperty("a"));
        assertEquals("database", result.getProperty("b"));
        // c is set in both the database and external layers, and the external value wins.
        assertEquals("external", result.getProperty("c"));
        assertEquals("value", result.getProperty("padded.default"));
        // The trailing spaces survive only in the external layer.
        assertEquals("value   ", result.getProperty("padded.external"));

        assertEquals("default", factory.getDefaultProperty("c"));
        assertEquals("database", factory.getDatabaseProperty("c"));
        assertEquals("external", factory.getExternalProperty("c"));
        assertEquals(null, factory.getExternalProperty("a"));

        assertTrue(printed, printed.contains("db.password;********;"));
        assertTrue(printed, printed.contains("token;null;********;"));
        // Neither raw value of a masked setting may appear anywhere in the output.
        assertFalse(printed, printed.contains("secret") || printed.contains("hidden-token"));

        String active = captureErr(factory::printActive);
        // The database-layer value and the current row are printed side by side; c has no row, so
        // its current value prints as null.
        assertTrue(active, active.contains("b;default;[database] -> [database-now];"));
        assertTrue(active, active.contains("c;default;[database] -> [null];external;"));
        assertTrue(active, active.contains("db.password;********;[null] -> [********];"));
        assertFalse(active, active.contains("secret"));
    }

    @Test
    public void printsActiveWithoutDataSource() throws Exception {
        CustomPropertiesFactoryBean factory = new CustomPropertiesFactoryBean();
        factory.setDefaultLocations(new Resource[]{new ClassPathResource("layers/default.properties")});
        factory.afterPropertiesSet();
        String active = captureErr(factory::printActive);
        // printActive still reports the default layer when no data source is set.
        assertTrue(active, active.contains("a;default;"));
    }

    @Test
    public void refusesUnsupportedSetters() {
        CustomPropertiesFactoryBean factory = new CustomPropertiesFactoryBean();
        // Setters inherited for plain property loading are refused, so layers can be set only
        // through the dedicated setters.
        assertThrows(UnsupportedOperationException.class, () -> factory.setProperties(new Properties()));
        assertThrows(UnsupportedOperationException.class, () -> factory.setLocation(new ClassPathResource("a")));
        assertThrows(UnsupportedOperationException.class, () -> factory.setLocalOverride(true));
    }

    /**
     * Restores the original stream in finally even when the runnable throws; auto-flush and UTF-8
     * on both sides keep the captured text complete and correctly decoded.
     */
    private static String captureErr(ThrowingRunnable runnable) throws Exception {
        PrintStream err = System.err;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setErr(new PrintStream(out, true, "UTF-8"));
        try {
            runnable.run();
        } finally {
            System.setErr(err);
        }
        return out.toString("UTF-8");
    }

    /**
     * Needed because afterPropertiesSet throws a checked Exception, which Runnable.run cannot.
     */
    interface ThrowingRunnable {
        void run() throws Exception;
    }
}
