package ru.prirario.commons.util;

/**
 * Маскирование секретных значений при выводе в лог.
 */
public class MaskUtils {

    private static final String MASK = "********";

    private MaskUtils() {}

    /**
     * @return маска вместо значения системной настройки; null остается null
     */
    public static String getMaskedSystemSetting(String value) {
        // A fixed-length mask also hides the value's length. Empty strings are masked too.
        return value == null ? null : MASK;
    }
}
