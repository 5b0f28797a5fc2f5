/*
 * Checks that a database-backed configuration reads rows from a key/value/encoder table and
 * returns each value according to its encoder column. The test builds the table through
 * JdbcTemplate and stores one value encrypted with AES as Base64 of the initialization vector
 * followed by the ciphertext. A lambda provider resolves the "aes" encoder name. Connection
 * settings come from the db.url, db.user and db.password system properties, so the test needs a
 * reachable database.
 */
package ru.prirario.commons.spring.configs;

import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;

import org.junit.Test;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

import ru.prirario.commons.encrypt.CryptoService;
import ru.prirario.commons.encrypt.MessageWithVector;

public class EncodableDatabaseConfigurationTest {

    @Test
    public void readsPlainEncryptedAndListValues() {
        DriverManagerDataSource dataSource = new DriverManagerDataSource(System.getProperty("db.url"),
                System.getProperty("db.user"), System.getProperty("db.password"));
        JdbcTemplate jdbc = new JdbcTemplate(dataSource);
        // Dropping the table first lets the test run again on the same database without failing on
        // a leftover table.
        jdbc.execute("DROP TABLE IF EXISTS encodable_config_test");
        jdbc.execute("CREATE TABLE encodable_config_test (key varchar(100), value varchar(1000), encoder varchar(20))");

        CryptoService aes = new CryptoService("0123456789abcdef".getBytes(StandardCharsets.US_ASCII));
        MessageWithVector encrypted = aes.encryptWithIv("s3cret".getBytes(StandardCharsets.UTF_8));
        // The stored layout is IV bytes, then ciphertext, the same layout CryptoService.decrypt
        // splits at 16 bytes. For example, a 16-byte IV plus 16 bytes of padded ciphertext for
        // "s3cret" gives 32 bytes before Base64.
        byte[] ivAndMessage = Arrays.copyOf(encrypted.getIv(), encrypted.getIv().length + encrypted.getMessage().length);
        System.arraycopy(encrypted.getMessage(), 0, ivAndMessage, encrypted.getIv().length, encrypted.getMessage().length);
        String stored = Base64.getEncoder().encodeToString(ivAndMessage);

        jdbc.update("INSERT INTO encodable_config_test VALUES ('plain', 'value', NULL), ('secret', ?, 'aes'),"
                + " ('unknown', 'as-is', 'rsa'), ('list', 'a,b,c', NULL)", stored);

        EncodableDatabaseConfiguration configuration = new EncodableDatabaseConfiguration(dataSource,
                "encodable_config_test", "key", "value", "encoder");
        // The provider returns null for any other name, so the "rsa" row checks that a value with
        // an unknown encoder is returned as stored.
        configuration.setCryptoServices(name -> "aes".equals(name) ? aes : null);

        assertEquals("value", configuration.getString("plain"));
        assertEquals("s3cret", configuration.getString("secret"));
        assertEquals("as-is", configuration.getString("unknown"));
        assertEquals(Arrays.asList("a", "b", "c"), configuration.getList("list"));
        // A key with no row is expected to give null rather than an exception.
        assertEquals(null, configuration.getProperty("absent"));
    }
}
