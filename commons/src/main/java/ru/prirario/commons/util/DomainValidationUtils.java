/*
 * Merges the top-level domains listed in a bundled text resource into commons-validator's
 * DomainValidator, at most once per loaded class. init checks a volatile flag without locking and
 * enters the synchronized initInternal only while the flag is false; initInternal checks the flag
 * again under the lock, so concurrent first callers update the list only once. EmailUtils calls
 * init from its static initializer.
 */
package ru.prirario.commons.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Locale;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.validator.routines.DomainValidator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Обновляет список доменов, используемых при валидации домена в {@link org.apache.commons.validator.routines.DomainValidator}.
 */
class DomainValidationUtils {

    public static final Logger logger = LoggerFactory.getLogger(DomainValidationUtils.class);

    /**
     * Volatile so that a true value written inside the synchronized method is seen by the
     * unsynchronized fast-path read in init.
     */
    private static volatile boolean initialized = false;

    /**
     * Инициализация корректной валидации доменов в {@link org.apache.commons.validator.routines.DomainValidator}
     */
    public static void init() {
        if (initialized) {
            return;
        }

        initInternal();
    }

    /**
     * Second check under the class lock: a thread that waited here while another finished the
     * update returns without reading the file again.
     */
    private static synchronized void initInternal() {
        if (initialized) {
            return;
        }

        logger.debug("Start updating top level domains list in DomainValidator");

        // Without a leading slash the resource name resolves relative to this class's package
        // directory.
        try (final InputStream resource = DomainValidationUtils.class.getResourceAsStream("tlds-alpha-by-domain.txt");
             final BufferedReader br = new BufferedReader(new InputStreamReader(resource, Charset.defaultCharset()))
        ) {

            // Each line is trimmed and lowercased, and blank lines and '#' comment lines are
            // dropped; for example "  COM " becomes "com".
            SortedSet<String> tldSet =
                    br.lines().map(s -> s.trim().toLowerCase(Locale.ENGLISH))
                            .filter(s -> StringUtils.isNotEmpty(s) && !s.startsWith("#"))
                            .collect(Collectors.toCollection(TreeSet::new));

            // Subtracts names DomainValidator already knows as generic, country-code or
            // infrastructure domains, so only the extra names remain.
            tldSet.removeAll(Arrays.asList(DomainValidator.getTLDEntries(DomainValidator.ArrayType.GENERIC_RO)));
            tldSet.removeAll(Arrays.asList(DomainValidator.getTLDEntries(DomainValidator.ArrayType.COUNTRY_CODE_RO)));
            tldSet.removeAll(Arrays.asList(DomainValidator.getTLDEntries(DomainValidator.ArrayType.INFRASTRUCTURE_RO)));
            // The override replaces the whole GENERIC_PLUS list, so the entries already in it are
            // added back first.
            tldSet.addAll(Arrays.asList(DomainValidator.getTLDEntries(DomainValidator.ArrayType.GENERIC_PLUS)));

            String[] tldArray = tldSet.toArray(new String[0]);
            DomainValidator.updateTLDOverride(DomainValidator.ArrayType.GENERIC_PLUS, tldArray);

            logger.debug("Finished updating top level domains list in DomainValidator");
        } catch (IOException e) {
            logger.error("Failed to append top level domains to DomainValidator", e);
        }
        // Set even after an IOException, so a failed read is not attempted again.
        initialized = true;
    }
}
