/*
 * Validates single email addresses and delimiter-separated lists with commons-validator's
 * EmailValidator. The builder fills an EmailProperties holder with the list, delimiter, maximum
 * length and an extra predicate. buildAndValidate checks the length of the whole string, splits it
 * on the delimiter, and accepts only when every part passes both the validator and the predicate.
 */
package ru.prirario.commons.util;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.validator.routines.EmailValidator;

public class EmailUtils {
    static {
        DomainValidationUtils.init();
    }

    /**
     * The flags turn off both local addresses and TLD-only values.
     */
    private static final EmailValidator EMAIL_VALIDATOR = EmailValidator.getInstance(false, false);

    private final static List<String> DENIED_SYMBOLS = Arrays.asList(" ", "\\", "'", "\"");

    private final static String DELIMITER = ",";

    public static boolean isValidEmail(String email) {
        return isValidEmail(email, null);
    }

    /**
     * With maxLength null only blankness is checked before the validator runs.
     */
    public static boolean isValidEmail(String email, Integer maxLength) {
        return !isNullAndMoreMaxLength(email, maxLength) && EMAIL_VALIDATOR.isValid(email);
    }

    /**
     * email получателя не null и не больше maxLength. Если maxLength = null, то проверяется только на null
     */
    public static boolean isNullAndMoreMaxLength(String email, Integer maxLength) {
        if (StringUtils.isBlank(email)) {
            return true;
        }
        return maxLength != null && email.length() > maxLength;
    }

    /**
     * Запрещенные последовательности для адреса электронной почты
     */
    public static boolean containsDeniedSymbols(String email) {
        // True if the address contains a space, backslash, single quote or double quote anywhere.
        return DENIED_SYMBOLS.stream().anyMatch(email::contains);
    }

    /**
     * Holds the builder's settings; the builder writes its fields directly rather than through the
     * accessors.
     */
    private static class EmailProperties {

        private String emails;
        private String delimiter;
        private Integer maxLength;
        private Predicate<String> predicate;

        public String getEmail() {
            return emails;
        }

        public void setEmail(String email) {
            this.emails = email;
        }

        public String getDelimiter() {
            return delimiter;
        }

        public void setDelimiter(String delimiter) {
            this.delimiter = delimiter;
        }

        public Integer getMaxLength() {
            return maxLength;
        }

        public void setMaxLength(Integer maxLength) {
            this.maxLength = maxLength;
        }

        public Predicate<String> getPredicate() {
            return predicate;
        }

        public void setPredicate(Predicate<String> predicate) {
            this.predicate = predicate;
        }

        @Override
        public String toString() {
            return "EmailProperties{" +
                    "email='" + emails + '\'' +
                    ", delimiter='" + delimiter + '\'' +
                    ", maxLength=" + maxLength +
                    ", predicate=" + predicate +
                    '}';
        }
    }

    public static class EmailsBuilder {
        private EmailProperties properties;

        /**
         * Package-private; outside the package builder(String) is the entry point.
         */
        EmailsBuilder(String emails) {
            this.properties = new EmailProperties();
            this.properties.emails = emails;
        }

        public EmailsBuilder delimiter(String delimiter) {
            // A null or empty delimiter falls back to a comma.
            properties.delimiter = delimiter == null || delimiter.length() == 0 ? DELIMITER : delimiter;
            return this;
        }

        public EmailsBuilder maxLength(Integer maxLength) {
            // Zero or a negative limit is stored as null, which means no length limit.
            if (maxLength != null && maxLength <= 0) {
                maxLength = null;
            }
            this.properties.maxLength = maxLength;
            return this;
        }

        EmailsBuilder predicate(Predicate<String> predicate) {
            this.properties.predicate = predicate;
            return this;
        }

        public boolean buildAndValidate() {
            // The length limit applies to the whole unsplit string, not to each address.
            if (EmailUtils.isNullAndMoreMaxLength(properties.emails, properties.maxLength)) {
                return false;
            }

            // Covers the case where delimiter() was never called.
            final String delimiter = Objects.nonNull(properties.delimiter) ? properties.delimiter : DELIMITER;

            final Stream<String> emails = Arrays.stream(properties.emails.split(Pattern.quote(delimiter), -1));
            final Predicate<String> predicate = Objects.nonNull(properties.predicate) ? properties.predicate : s -> true;

            // allMatch stops at the first failing part.
            return emails.allMatch(str -> EMAIL_VALIDATOR.isValid(str) && predicate.test(str));
        }
    }

    public static EmailsBuilder builder(String emails) {
        return new EmailsBuilder(emails);
    }
}
