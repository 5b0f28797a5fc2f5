/*
 * Provides country lookup, loaded once in the static initializer from the iso3166.csv resource
 * that sits next to this class. Each semicolon-separated line becomes a Country. Four immutable
 * maps are then built from that list, keyed by lower-cased name (including alternative names),
 * alpha-2 code, alpha-3 code and country code. getCountry tries these maps in that order, while
 * getIsoCode uses only the name map. Any failure while loading stops class initialization.
 */
package ru.prirario.commons.util;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Классификатор стран.
 */
public class Countries {

    public static final Logger logger = LoggerFactory.getLogger(Countries.class);

    /**
     * Загруженный классификатор стран по наименованию.
     */
    private static final Map<String, Country> iso3166ByName;
    /**
     * Keys in these maps are lower-cased, so every lookup lower-cases its input before searching.
     */
    private static final Map<String, Country> iso3166ByAlpha2;
    private static final Map<String, Country> iso3166ByAlpha3;
    private static final Map<String, Country> iso3166ByCountryCode;
    private static final List<Country> countryList;

    static {
        try {
            // Load order matters: every map below is derived from this list.
            countryList = loadCountries();

            Map<String, Country> countriesByName = new HashMap<>();

            // A primary name and its alternative names all point to the same Country; if two
            // countries share a name, the one loaded later replaces the earlier one.
            countryList.forEach(country -> {
                countriesByName.put(country.getName().toLowerCase(), country);
                if (CollectionUtils.isNotEmpty(country.getAlternativeNames())) {
                    country.getAlternativeNames().forEach(n -> countriesByName.put(n.toLowerCase(), country));
                }
            });

            iso3166ByName = ImmutableMap.copyOf(countriesByName);
            // Collectors.toMap throws IllegalStateException on a repeated key, so two rows with
            // the same alpha-2, alpha-3 or country code make class initialization fail through the
            // catch below.
            iso3166ByAlpha2 = ImmutableMap.copyOf(countryList.stream()
                .collect(Collectors.toMap(c -> c.getAlpha2().toLowerCase(), c -> c)));
            iso3166ByAlpha3 = ImmutableMap.copyOf(countryList.stream()
                .collect(Collectors.toMap(c -> c.getAlpha3().toLowerCase(), c -> c)));
            iso3166ByCountryCode = ImmutableMap.copyOf(countryList.stream()
                .collect(Collectors.toMap(c -> c.getCountryCode().toLowerCase(), c -> c)));
        } catch (Exception e) {
            logger.error("Failed to initialize countries: " + e.getMessage());
            // Rethrowing from a static initializer makes the class unusable, so any later use of
            // Countries fails as well.
            throw new RuntimeException("Failed to initialize countries", e);
        }
    }

    private Countries() {}

    /**
     * Загрузить коллекцию стран.
     *
     * @throws IOException ошибка.
     */
    private static List<Country> loadCountries() throws IOException {
        // Resolved relative to this class's package, so the CSV must sit in the same package
        // directory on the classpath.
        final InputStream resource = Countries.class.getResourceAsStream("iso3166.csv");

        try (BufferedReader br = new BufferedReader(new InputStreamReader(resource, StandardCharsets.UTF_8))) {
            // Blank lines are dropped after trimming; every other line must have at least five
            // columns, or indexing the split result throws and initialization fails.
            return br.lines()
                .map(String::trim)
                .filter(StringUtils::isNotEmpty)
                .map(s -> {
                    // Columns, in order: name; pipe-separated alternative names; alpha-2 code;
                    // alpha-3 code; country code.
                    String[] columns = s.split(";"); // name  altnames iso2 iso3 code
                    Country country = new Country()
                        .setName(columns[0])
                        .setAlpha2(columns[2])
                        .setAlpha3(columns[3])
                        .setCountryCode(columns[4]);
                    // A blank second column leaves alternativeNames unset, which the name-map
                    // builder handles through its isNotEmpty check.
                    if (StringUtils.isNotBlank(columns[1])) {
                        String[] alternativeNames = columns[1].split("\\|");
                        country.setAlternativeNames(Arrays.asList(alternativeNames));
                    }
                    return country;
                })
                .collect(Collectors.toList());
        }
    }

    /**
     * Возвращает ISO код страны по ее наименованию. Если страны с таким наименованием нет,
     * то будет возвращено значение null.
     *
     * @param name Наименование страны.
     * @return ISO код или null.
     */
    @Deprecated
    @Nullable
    public static String getIsoCode(String name) {
        // Trims the input and lowercases it, so for example " Russia " and "russia" match the same
        // entry.
        if (name == null || (name = name.trim()).isEmpty()) {
            return null;
        }
        final Country country = iso3166ByName.get(name.toLowerCase());
        if (country == null) {
            return null;
        }
        return country.getAlpha2();
    }

    /**
     * Возвращает страну по ISO-коду (2-буквенному, 3-буквенному, цифровому), коду страны или названию
     *
     * @param searchPattern название, код alpha-2, alpha-3 или код страны
     * @return country
     */
    @Nullable
    public static Country getCountry(String searchPattern) {
        if (StringUtils.isBlank(searchPattern)) {
            return null;
        }
        // The lookups run in the order name, alpha-2, alpha-3, country code, and the first hit
        // wins, so a name that equals some other country's code resolves to the country with that
        // name. Unlike getIsoCode, the input is not trimmed here.
        Country country = iso3166ByName.get(searchPattern.toLowerCase());
        if (country != null) {
            return country;
        }
        country = iso3166ByAlpha2.get(searchPattern.toLowerCase());
        if (country != null) {
            return country;
        }
        country = iso3166ByAlpha3.get(searchPattern.toLowerCase());
        if (country != null) {
            return country;
        }
        country = iso3166ByCountryCode.get(searchPattern.toLowerCase());
        if (country != null) {
            return country;
        }
        return null;
    }

    /**
     * Возвращает список всех стран.
     *
     * @return Список всех стран.
     */
    public static List<Country> getAllCountry() {
        // Returns a fresh immutable copy, so callers cannot change the shared list.
        return ImmutableList.copyOf(countryList);
    }
}
