/*
 * Checks country lookup: one query string is matched against names, alpha-2, alpha-3 and numeric
 * codes, with case and surrounding spaces ignored, and blank or unknown input gives null rather
 * than an error.
 */
package ru.prirario.commons.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.util.List;

import org.junit.Test;

public class CountriesTest {

    @Test
    public void findsCountryByNameAndCodes() {
        Country bolivia = Countries.getCountry("Bolivia, Plurinational State of");
        assertEquals("BO", bolivia.getAlpha2());
        assertEquals("BOL", bolivia.getAlpha3());
        assertEquals("068", bolivia.getCountryCode());
        // assertSame expects each lookup form to return the very same Country instance, not an
        // equal copy.
        assertSame(bolivia, Countries.getCountry("bolivia"));
        assertSame(bolivia, Countries.getCountry("bo"));
        assertSame(bolivia, Countries.getCountry("BOL"));
        // The numeric code is given with its leading zero, as a three-character string.
        assertSame(bolivia, Countries.getCountry("068"));
        assertEquals("RU", Countries.getIsoCode(" Russian Federation "));
        assertEquals("Türkiye", Countries.getCountry("TR").getName());
        assertEquals("CI", Countries.getIsoCode("Côte d'Ivoire"));
    }

    @Test
    public void unknownOrBlankGivesNull() {
        assertNull(Countries.getCountry("Atlantis"));
        assertNull(Countries.getCountry(" "));
        assertNull(Countries.getIsoCode(""));
        assertNull(Countries.getIsoCode("Atlantis"));
    }

    @Test
    public void listsAllCountries() {
        List<Country> countries = Countries.getAllCountry();
        // 249 entries, each with a distinct numeric code; adding or removing a country changes
        // this count.
        assertEquals(249, countries.size());
        assertEquals(countries.size(), countries.stream().map(Country::getCountryCode).distinct().count());
    }
}
