/*
 * Pins the expected behaviour of the card helpers: PAN checks, expiry checks on yyyyMM strings and
 * month/year pairs, and conversion between expiry strings, Date values and split year and month
 * parts.
 */
package ru.prirario.commons.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;
import java.util.Date;

import org.junit.Test;

public class CardUtilsTest {

    @Test
    public void checksPanByLuhn() {
        // Luhn sum for 4111111111111111 doubles every second digit from the right: 8 for the
        // leading 4, 2 for each of seven 1s, plus eight undoubled 1s, so 8+14+8=30; ending in 2
        // gives 31 and fails.
        assertTrue(CardUtils.isPanCorrect("4111111111111111"));
        assertTrue(CardUtils.isPanCorrect("5500000000000004"));
        assertFalse(CardUtils.isPanCorrect("4111111111111112"));
        assertFalse(CardUtils.isPanCorrect("41111111111a1111"));
        assertFalse(CardUtils.isPanCorrect("4111"));
    }

    @Test
    public void checksExpiry() {
        assertTrue(CardUtils.isValidExpiryFormat("202512"));
        assertFalse(CardUtils.isValidExpiryFormat("20251"));
        assertTrue(CardUtils.isExpired("200001"));
        assertFalse(CardUtils.isExpired("209912"));
        assertTrue(CardUtils.isExpired(1, 2000));
        assertFalse(CardUtils.isExpired("12", "2099"));
        // A month that is not a number is expected to be reported as not expired rather than to
        // throw.
        assertFalse(CardUtils.isExpired("ab", "2099"));
    }

    @Test
    public void parsesAndFormatsExpiry() {
        Date date = DateFormatters.parseExpiry("202503");
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        assertEquals(2025, calendar.get(Calendar.YEAR));
        // Calendar months are zero-based, so March is compared as Calendar.MARCH rather than 3.
        assertEquals(Calendar.MARCH, calendar.get(Calendar.MONTH));
        assertEquals("202503", DateFormatters.formatExpiry(date));

        DateFormats.Expiry expiry = DateFormatters.formatExpiry("202503");
        assertEquals("2025", expiry.getYear());
        assertEquals("03", expiry.getMonth());
        assertThrows(IllegalArgumentException.class, () -> DateFormatters.formatExpiry("20253"));
    }

    @Test
    public void formatsMonthAndYearWithoutLeadingZeros() {
        // The month is padded and a two-digit year widened, so both 3/2025 and 03/25 give 202503;
        // a non-numeric month gives null, not the exception the single-string overload throws.
        assertEquals("202503", DateFormatters.formatExpiry("3", "2025"));
        assertEquals("202503", DateFormatters.formatExpiry("03", "25"));
        assertEquals("202511", DateFormatters.formatExpiry(11, 2025));
        assertNull(DateFormatters.formatExpiry("x", "2025"));
    }
}
