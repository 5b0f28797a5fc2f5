/*
 * Checks against the database that a started KeepaliveService moves its own EXPIRY_DATE forward,
 * deletes another process's row whose expiry has passed, and stops updating after destroy. The
 * test relies on real sleeps, so its outcome depends on timing.
 */
package ru.prirario.commons.cluster.keepalive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.Timestamp;

import org.junit.Test;
import org.springframework.jdbc.core.JdbcTemplate;

import ru.prirario.commons.cluster.TestEnvironment;

public class KeepaliveServiceTest {

    private final JdbcTemplate jdbc = new JdbcTemplate(TestEnvironment.dataSource());

    private Timestamp expiry(String processId) {
        return jdbc.queryForObject("SELECT EXPIRY_DATE FROM DB_LOCK_KEEPALIVE WHERE PROCESS_ID = ?", Timestamp.class, processId);
    }

    @Test
    public void keepsOwnRowAliveAndCleansExpiredOnes() throws Exception {
        // Seeds a row that expired a minute ago, so the service has a stale row to remove.
        jdbc.update("INSERT INTO DB_LOCK_KEEPALIVE (PROCESS_ID, EXPIRY_DATE) VALUES ('dead-process', CURRENT_TIMESTAMP - INTERVAL '1 minute')");
        KeepaliveService keepalive = new KeepaliveService(TestEnvironment.dataSource(), 1, 2);
        keepalive.start();
        try {
            Timestamp first = expiry(keepalive.getProcessId());
            // The test expects at least one renewal and one clean-up pass within 2.5 s of start.
            Thread.sleep(2500);
            Timestamp pinged = expiry(keepalive.getProcessId());
            assertTrue(pinged.after(first));
            assertEquals(Integer.valueOf(0), jdbc.queryForObject(
                    "SELECT count(*) FROM DB_LOCK_KEEPALIVE WHERE PROCESS_ID = 'dead-process'", Integer.class));
            assertEquals(2, keepalive.inactivePeriod());
        } finally {
            keepalive.destroy();
        }
        Timestamp stopped = expiry(keepalive.getProcessId());
        // After destroy, an expiry unchanged across 1.5 s shows that no renewal is still
        // scheduled.
        Thread.sleep(1500);
        assertEquals(stopped, expiry(keepalive.getProcessId()));
    }
}
