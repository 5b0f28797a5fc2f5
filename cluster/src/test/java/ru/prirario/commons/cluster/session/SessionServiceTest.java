/*
 * Runs one shared scenario against in-memory, database, encrypted database and Hazelcast session
 * persisters, plus two database-only checks. checkSessions builds services through a factory that
 * holds a single persister. It exercises put, update, putIfAbsent, remove and touch, then waits
 * out write-based and then access-based expiry. It then shows that an expired entry stays in the
 * persister until cleanUp runs, and that asking the factory for a persister type it does not hold
 * fails. The tests sleep for real, so the timings are part of the assertions.
 */
package ru.prirario.commons.cluster.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.jdbc.core.JdbcTemplate;

import ru.prirario.commons.cluster.TestEnvironment;
import ru.prirario.commons.encrypt.CryptoService;

public class SessionServiceTest {

    /**
     * A fresh alias per test instance keeps keys apart from rows or map entries left by earlier
     * runs in the shared database and Hazelcast member.
     */
    private final String alias = "sessions-" + UUID.randomUUID();

    @Test
    public void inMemorySessions() throws Exception {
        checkSessions(new InMemorySessionPersister());
    }

    @Test
    public void databaseSessions() throws Exception {
        checkSessions(new DatabaseSessionPersister(TestEnvironment.dataSource()));
    }

    @Test(timeout = 20_000)
    public void databaseSessionPutRefusesValueTheTableCannotHold() {
        DatabaseSessionPersister persister = new DatabaseSessionPersister(TestEnvironment.dataSource());
        // A 300-character key is expected to be rejected by the database with
        // DataIntegrityViolationException rather than stored.
        SessionPersistenceKey key = new SessionPersistenceKey(new String(new char[300]).replace('\0', 'k'), alias);
        assertThrows(DataIntegrityViolationException.class, () -> persister.put(key,
                new SessionPersistenceValue<>("value", null, 60_000L)));
        persister.shutdown();
    }

    @Test
    public void encryptedDatabaseSessions() throws Exception {
        checkSessions(new DatabaseSessionPersister(TestEnvironment.dataSource(), new CryptoService(new byte[16])));
        // A separate service over a new encrypted persister writes a known value so the raw table
        // row can be inspected below.
        SessionService<String> service = new SessionServiceBuilderFactory(Collections.singletonList(
                new DatabaseSessionPersister(TestEnvironment.dataSource(), new CryptoService(new byte[16]))))
                .newInstance().expireAfterWrite(1, TimeUnit.MINUTES).alias(String.class, alias)
                .persisterType(SessionPersisterType.DATABASE).build();
        service.put("card", "4111111111111111");
        Map<String, Object> row = new JdbcTemplate(TestEnvironment.dataSource())
                .queryForMap("SELECT VALUE, IV FROM SESSION_MAP WHERE KEY = 'card' AND ALIAS = ?", alias);
        assertNotNull(row.get("IV"));
        // ISO-8859-1 turns each stored byte into exactly one character, so the plaintext would
        // show up as a substring if it were stored unencrypted.
        assertFalse(new String((byte[]) row.get("VALUE"), StandardCharsets.ISO_8859_1).contains("4111111111111111"));
        // Reading back through the service must still return the original text.
        assertEquals("4111111111111111", service.get("card"));
    }

    @Test
    public void hazelcastSessions() throws Exception {
        Map<String, Map<String, Object>> maps = new HashMap<>();
        // One map per alias, because checkSessions uses both alias and alias + "-access".
        maps.put(alias, TestEnvironment.hazelcast().getMap(alias));
        maps.put(alias + "-access", TestEnvironment.hazelcast().getMap(alias + "-access"));
        checkSessions(new HazelcastSessionPersister(maps));
    }

    private void checkSessions(SessionPersister persister) throws Exception {
        SessionServiceBuilderFactory factory = new SessionServiceBuilderFactory(Arrays.asList(persister));
        SessionService<String> service = factory.newInstance()
                .expireAfterWrite(2000, TimeUnit.MILLISECONDS)
                .alias(String.class, alias)
                .persisterType(persister.getType())
                .build();
        assertEquals(persister.getType(), service.getPersisterType());

        service.put("a", "first");
        assertEquals("first", service.get("a"));
        assertTrue(service.update("a", "second"));
        assertEquals("second", service.get("a"));
        assertFalse(service.putIfAbsent("a", "third"));
        assertTrue(service.putIfAbsent("b", "other"));
        assertTrue(service.remove("b"));
        assertFalse(service.remove("b"));
        assertNull(service.get("b"));
        assertFalse(service.update("b", "missing"));
        assertTrue(service.touch("a"));
        // 2100 ms passes the 2000 ms window that began at the touch, so the entry is gone and a
        // further touch fails.
        Thread.sleep(2100);
        assertNull(service.get("a"));
        assertFalse(service.touch("a"));

        SessionService<String> byAccess = factory.newInstance()
                .expireAfterAccess(1200, TimeUnit.MILLISECONDS)
                .alias(String.class, alias + "-access")
                .persisterType(persister.getType())
                .build();
        byAccess.put("c", "kept");
        Thread.sleep(700);
        // At 700 ms the entry is inside the 1200 ms access window, and this read restarts that
        // window.
        assertEquals("kept", byAccess.get("c"));
        Thread.sleep(700);
        // This read comes 1400 ms after the put, which is more than 1200 ms. The entry is still
        // there because only 700 ms have passed since the read above.
        assertEquals("kept", byAccess.get("c"));
        Thread.sleep(1500);
        // 1500 ms without access exceeds 1200 ms, so the service reports the entry gone.
        assertNull(byAccess.get("c"));

        SessionPersistenceKey expiredKey = new SessionPersistenceKey("c", alias + "-access");
        // Reading the persister directly still finds the expired entry; the test expects only
        // cleanUp to remove it.
        assertNotNull(persister.get(expiredKey, String.class));
        persister.cleanUp();
        assertNull(persister.get(expiredKey, String.class));

        // The factory was given only this persister, so any other type must make build throw
        // IllegalStateException.
        SessionPersisterType other = persister.getType() == SessionPersisterType.IN_MEMORY
                ? SessionPersisterType.DATABASE : SessionPersisterType.IN_MEMORY;
        assertThrows(IllegalStateException.class, () -> factory.newInstance()
                .expireAfterWrite(1, TimeUnit.MINUTES).alias(String.class, alias).persisterType(other).build());
        persister.shutdown();
    }
}
