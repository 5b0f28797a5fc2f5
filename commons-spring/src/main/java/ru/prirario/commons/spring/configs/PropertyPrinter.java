/*
 * Formats merged properties as semicolon-separated rows and writes them to the debug log. Each row
 * holds a name and its default, database and external values, sorted by name ignoring case. Values
 * of names in the masked set go through MaskUtils. The active variant also compares each startup
 * database value with a current value from a name-to-value map and shows any change in the
 * database column.
 */
package ru.prirario.commons.spring.configs;

import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.prirario.commons.util.MaskUtils;

/**
 * Util class for property printing in CSV format
 */
public class PropertyPrinter {

    public static final Logger logger = LoggerFactory.getLogger(PropertyPrinter.class);

    private static final String CSV_COLUMN_DELIMITER = ";";
    private static final String CSV_ROW_DELIMITER = "\n";

    public static void printPropertiesAsCsv(Map<String, CompositeProperty> printableProperties,
                                            Set<String> maskedPropertiesNames) {
        StringBuilder printString = new StringBuilder();
        printString.append(getCsvTitle()).append(CSV_ROW_DELIMITER);
        // Rows end with a trailing delimiter, like the header, and a missing value is appended as
        // the text "null". For example, name "a" with only default "1" and external "2" gives
        // "a;1;null;2;".
        printableProperties.keySet().stream().sorted(String.CASE_INSENSITIVE_ORDER).forEach(k -> {
            CompositeProperty property = printableProperties.get(k);
            boolean shouldBeMasked = maskedPropertiesNames.contains(property.getName());
            printString.append(k).append(CSV_COLUMN_DELIMITER)
                    .append(maskIfNeeded(property.getDefaultValue(), shouldBeMasked)).append(CSV_COLUMN_DELIMITER)
                    .append(maskIfNeeded(property.getDatabaseValue(), shouldBeMasked)).append(CSV_COLUMN_DELIMITER)
                    .append(maskIfNeeded(property.getExternalValue(), shouldBeMasked)).append(CSV_COLUMN_DELIMITER)
                    .append(CSV_ROW_DELIMITER);
        });
        // The whole text is built even when debug logging is off.
        logger.debug("Settings:\n\n{}\n", printString.toString());
    }
    
    public static void printActivePropertiesAsCsv(Map<String, CompositeProperty> printableProperties,
                                                                 Set<String> maskedPropertiesNames,
                                                                 Map<String, String> actualProperty) {
        StringBuilder printString = new StringBuilder();
        printString.append("ACTUAL PROPERTIES:").append(CSV_ROW_DELIMITER);
        printString.append(getCsvTitle()).append(CSV_ROW_DELIMITER);
        printableProperties.keySet().stream().sorted(String.CASE_INSENSITIVE_ORDER)
                .forEach(k -> {
                    CompositeProperty startProperty = printableProperties.get(k);
                    String propertyName = startProperty.getName();
                    boolean shouldBeMasked = maskedPropertiesNames.contains(startProperty.getName());

                    // Looks the name up by exact, case-sensitive match, skipping null keys; an
                    // absent name and a null value both become the string "null".
                    Stream<String> actualValue = actualProperty.entrySet().stream()
                            .filter(p -> Objects.nonNull(p.getKey()))
                            .filter(prop -> propertyName.equals(prop.getKey()))
                            .map(value -> Optional.ofNullable(value.getValue()).orElse("null"));
                    String currentProperty = actualValue.findFirst().orElse("null");
                    
                    // The database column shows the startup value when it equals the current one,
                    // otherwise "[old] -> [new]", such as "[5] -> [7]". The comparison uses
                    // unmasked values, and a null startup value never matches, so an absent name
                    // gives "[null] -> [null]".
                    printString.append(k).append(CSV_COLUMN_DELIMITER)
                            .append(maskIfNeeded(startProperty.getDefaultValue(), shouldBeMasked))
                            .append(CSV_COLUMN_DELIMITER)
                            .append(
                                    currentProperty.equals(startProperty.getDatabaseValue())
                                            ? maskIfNeeded(startProperty.getDatabaseValue(), shouldBeMasked)
                                            : "[" + maskIfNeeded(startProperty.getDatabaseValue(), shouldBeMasked) + "]"
                                            + " -> [" + maskIfNeeded(currentProperty, shouldBeMasked) + "]"
                            ).append(CSV_COLUMN_DELIMITER)
                            .append(maskIfNeeded(startProperty.getExternalValue(), shouldBeMasked))
                            .append(CSV_COLUMN_DELIMITER)
                            .append(CSV_ROW_DELIMITER);
                });
        logger.debug("Settings:\n\n{}\n", printString.toString());
    }


    /**
     * Masking is decided by exact name; unmasked values, including null, are returned as given.
     */
    private static String maskIfNeeded(String value, boolean shouldBeMasked) {
        if (shouldBeMasked) {
            return MaskUtils.getMaskedSystemSetting(value);
        }

        return value;
    }

    /**
     * Gives "NAME;DEFAULT;DATABASE;EXTERNAL;", using the enum constant names as column headers.
     */
    private static String getCsvTitle() {
        StringBuilder title = new StringBuilder();
        title.append("NAME").append(CSV_COLUMN_DELIMITER)
                .append(PropertyType.DEFAULT).append(CSV_COLUMN_DELIMITER)
                .append(PropertyType.DATABASE).append(CSV_COLUMN_DELIMITER)
                .append(PropertyType.EXTERNAL).append(CSV_COLUMN_DELIMITER);
        return title.toString();
    }
}
