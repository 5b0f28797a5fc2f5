package ru.prirario.commons.util;

/**
 * Представления дат в виде строк.
 */
public class DateFormats {

    /**
     * Holder for nested types; not instantiable.
     */
    private DateFormats() {}

    /**
     * Срок действия карты: год (yyyy) и месяц (MM).
     */
    public static class Expiry {
        /**
         * Stored as given strings, with no check of format or range.
         */
        private final String year;
        private final String month;

        public Expiry(String year, String month) {
            this.year = year;
            this.month = month;
        }

        public String getYear() {
            return year;
        }

        public String getMonth() {
            return month;
        }

        @Override
        public String toString() {
            return "Expiry{year='" + year + "', month='" + month + "'}";
        }
    }
}
