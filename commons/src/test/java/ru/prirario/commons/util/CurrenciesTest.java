/*
 * Checks currency lookup by ISO numeric code, letter code or the class constants, and conversion
 * between amounts in minor units and decimal text, where the number of fraction digits follows the
 * currency.
 */
package ru.prirario.commons.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.math.BigDecimal;
import java.util.Currency;
import java.util.Locale;

import org.junit.Test;

public class CurrenciesTest {

    @Test
    public void findsCurrencyByNumericAndLetterCode() {
        assertEquals("RUB", Currencies.getCurrency(643).getCurrencyCode());
        assertEquals("RUB", Currencies.getCurrency(Currencies.RUB).getCurrencyCode());
        assertEquals(840, Currencies.getCurrency(" USD ").getNumericCode());
        assertEquals("BYN", Currencies.getCurrency(Currencies.BYN).getCurrencyCode());
        // ALL has numeric code 8, which must come back padded to three digits.
        assertEquals("008", Currencies.getNumeric3Code(Currency.getInstance("ALL")));
    }

    @Test
    public void refusesUnknownCode() {
        assertThrows(IllegalArgumentException.class, () -> Currencies.getCurrency("XYZ"));
        assertThrows(IllegalArgumentException.class, () -> Currencies.getCurrency(1));
        assertThrows(IllegalArgumentException.class, () -> Currencies.getCurrency(" "));
    }

    @Test
    public void formatsAndParsesAmounts() {
        assertEquals("1234.56", Currencies.formatAmount(123456, "RUB", Locale.ENGLISH));
        // JPY has no fraction digits, so 1235 minor units print as 1235, while RUB has two and
        // 123456 prints as 1234.56.
        assertEquals("1235", Currencies.formatAmount(1235, "JPY", Locale.ENGLISH));
        // BigDecimal.equals compares scale too, so the result must carry scale 2, not just the
        // value 1234.56.
        assertEquals(new BigDecimal("1234.56"), Currencies.formatAmountBigDecimal(123456, "643"));
        assertEquals(100062, Currencies.parseAmount("1000,62", "RUB"));
        // Comma and dot are both accepted as decimal separator: 1000.62 becomes 100062 minor
        // units.
        assertEquals(100062, Currencies.parseAmount("1000.62", "RUB"));
        assertThrows(IllegalArgumentException.class, () -> Currencies.parseAmount("abc", "RUB"));
    }
}
