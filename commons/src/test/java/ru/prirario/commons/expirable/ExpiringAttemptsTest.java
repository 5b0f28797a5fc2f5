/*
 * Checks ExpiringAttempts, which counts invalid attempts per key and reports a key as blocked once
 * its count reaches the limit, until the lifetime in milliseconds passes. Each key is counted on
 * its own, and clean resets one key. A per-call limit and lifetime can replace the constructor
 * values.
 */
package ru.prirario.commons.expirable;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ExpiringAttemptsTest {

    @Test
    public void blocksAfterMaxAttemptsUntilLifetimePasses() throws Exception {
        ExpiringAttempts attempts = new ExpiringAttempts(2, 1000);
        attempts.addInvalidAttempt("login");
        assertFalse(attempts.isBlocked("login"));
        attempts.addInvalidAttempt("login");
        assertTrue(attempts.isBlocked("login"));
        assertFalse(attempts.isBlocked("other"));

        // 1100 ms is just past the 1000 ms lifetime, so both attempts are expected to have
        // expired.
        Thread.sleep(1100);
        assertFalse(attempts.isBlocked("login"));
    }

    @Test
    public void cleanAndPerCallLimits() {
        ExpiringAttempts attempts = new ExpiringAttempts(2, 60_000);
        attempts.addInvalidAttempt("pay");
        attempts.addInvalidAttempt("pay");
        attempts.clean("pay");
        assertFalse(attempts.isBlocked("pay"));

        attempts.addInvalidAttempt("pay", 1, 60_000);
        assertTrue(attempts.isBlocked("pay"));
        assertThrows(IllegalArgumentException.class, () -> attempts.addInvalidAttempt("pay", 0, 60_000));
        // A limit of 1 is accepted elsewhere in these tests, so this call fails because of the
        // lifetime of 10.
        assertThrows(IllegalArgumentException.class, () -> new ExpiringAttempts(1, 10));
    }

    @Test
    public void instancesStartNoThreadEach() {
        new ExpiringAttempts(1, 1000);
        // One instance is created before the count is taken, so any one-time class setup is
        // already done. Creating five more must not raise Thread.activeCount.
        int threads = Thread.activeCount();
        for (int i = 0; i < 5; i++) {
            new ExpiringAttempts(1, 1000);
        }
        assertTrue(Thread.activeCount() <= threads);
    }
}
