package ru.prirario.commons.util;

import java.util.function.Function;

/**
 * Обрезка пробелов в значениях свойств, включаемая свойством {@link #TRIM_ENABLED_PROPERTY}.
 */
public class TrimPropertiesUtils {

    /**
     * Свойство-флаг: true включает обрезку пробелов в значениях свойств своего источника.
     */
    public static final String TRIM_ENABLED_PROPERTY = "properties.trim.enabled";

    private TrimPropertiesUtils() {}

    /**
     * Прочитать флаг обрезки через getter источника свойств
     * @param getter чтение свойства по имени (Object для источников Spring Boot, String для Properties)
     * @return true, если флаг задан и равен true
     * @throws IllegalArgumentException если значение флага не true и не false
     */
    public static boolean trimEnabled(Function<String, ?> getter) {
        Object value = getter.apply(TRIM_ENABLED_PROPERTY);
        if (value == null) {
            return false;
        }
        // Case and surrounding spaces are ignored, so " TRUE " enables trimming. The flag is
        // trimmed here because trimming may not be on for it.
        String flag = value.toString().trim();
        if ("true".equalsIgnoreCase(flag)) {
            return true;
        }
        if ("false".equalsIgnoreCase(flag)) {
            return false;
        }
        // The brackets around the raw value make stray whitespace visible in the message.
        throw new IllegalArgumentException("Invalid value of " + TRIM_ENABLED_PROPERTY + ": [" + value + "]");
    }

    /**
     * @return строка без пробелов по краям, любое другое значение как есть
     */
    public static Object trimProperty(Object value) {
        // Non-string values such as numbers pass through unchanged. null stays null.
        return value instanceof String ? ((String) value).trim() : value;
    }
}
