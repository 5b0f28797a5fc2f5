/*
 * Checks domain extraction from an address and the MX lookup; the lookup cases depend on the local
 * DNS named in the class comment.
 */
package ru.prirario.commons.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * dnsmasq on loopback (scripts/services.sh) serves an MX record for mx-test.prirario.test only.
 */
public class EmailDomainUtilsTest {

    @Test
    public void parsesDomain() {
        // The domain is taken after the last @, and input with no @ or nothing after it gives an
        // empty string.
        assertEquals("mx-test.prirario.test", EmailDomainUtils.parseDomain("a@b@mx-test.prirario.test"));
        assertEquals("", EmailDomainUtils.parseDomain("user"));
        assertEquals("", EmailDomainUtils.parseDomain("user@"));
    }

    @Test
    public void checksMxRecord() {
        assertTrue(EmailDomainUtils.checkDomainMx("mx-test.prirario.test"));
        assertFalse(EmailDomainUtils.checkDomainMx("nomx-test.prirario.test"));
        assertFalse(EmailDomainUtils.checkDomainMx("bad..name"));
    }
}
