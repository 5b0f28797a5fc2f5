/*
 * Converts card expiry values between yyyyMM strings, Date, Joda DateTime and LocalDateTime. Month
 * and year pairs pass through formatExpiryAsLocalDateTime, which normalizes them to midnight on
 * the first day of the month; the Joda and string overloads are built on top of it. Blank or
 * non-digit parts yield null instead of an exception.
 */
package ru.prirario.commons.util;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Date;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.jetbrains.annotations.Nullable;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Работа со строками с датами
 */
public class DateFormatters {
   private DateFormatters() {}

    /**
     * Joda formatters are immutable, so sharing these static instances across threads needs no
     * locking.
     */
    private static final DateTimeFormatter DATE_FORMATTER = DateTimeFormat.forPattern("yyyyMM");
    private static final DateTimeFormatter SHORT_DATE_FORMATTER = DateTimeFormat.forPattern("yyMM");

    
    /**
     * Parses string to expiry date
     * @param expiryString Expiry date as String
     * @return Date object
     */
    public static Date parseExpiry(String expiryString) {
        return parseJodaExpiry(expiryString).toDate();
    }

    public static DateTime parseJodaExpiry(String expiryString) {
        // Produces midnight on the first day of the month in the default zone; for example,
        // "202503" becomes 1 March 2025 at 00:00.
        return DATE_FORMATTER.parseDateTime(expiryString);
    }

    /**
     * Formats expiry date to string (in form yyyyMM)
     * @param expiry expiry date
     * @return Formatted expiry date
     */
    public static String formatExpiry(Date expiry) {
        if (expiry == null) {
            return null;
        }
        return DATE_FORMATTER.print(new DateTime(expiry));
    }

    public static DateFormats.Expiry formatExpiry(String expiryString) {
        if (expiryString == null) {
            return null;
        }

        // Only a six-character string is accepted, split as four year characters and two month
        // characters; for example, "202503" becomes "2025" and "03".
        Assert.checkArgument(expiryString.length() == 6, "invalid length of expiry string");

        return new DateFormats.Expiry(StringUtils.substring(expiryString, 0, 4), StringUtils.substring(expiryString, 4));
    }

    @Nullable
    public static String formatExpiry(String month, String year) {
        DateTime date = formatExpiryAsJodaTime(month, year);
        if (date != null) {
            return formatExpiry(date.toDate());
        }
        return null;
    }

    @Nullable
    public static String formatExpiry(Integer month, Integer year) {
        // String.valueOf turns a null Integer into "null", which fails the digit check, so a null
        // month or year yields null.
        DateTime expiry = formatExpiryAsJodaTime(String.valueOf(month), String.valueOf(year));
        if (expiry != null) {
            return formatExpiry(expiry.toDate());
        }
        return null;
    }

    @Nullable
    public static DateTime formatExpiryAsJodaTime(String month, String year) {
        LocalDateTime expiry = formatExpiryAsLocalDateTime(month, year);
        if (expiry != null) {
            // java.sql.Date.valueOf puts the date at midnight in the default zone before it is
            // wrapped as a Joda DateTime.
            return new DateTime(java.sql.Date.valueOf(expiry.toLocalDate()));
        }
        return null;
    }

    @Nullable
    public static LocalDateTime formatExpiryAsLocalDateTime(String month, String year) {
        if (StringUtils.isBlank(month) || StringUtils.isBlank(year) ||
                !NumberUtils.isDigits(month) || !NumberUtils.isDigits(year)) {

            return null;
        }

        DateTimeFormatter formatter = DATE_FORMATTER;
        // When year plus month is not exactly six digits, both parts are cut to their last two
        // digits and left-padded with zeros, then parsed as yyMM. For example, month "3" with year
        // "2018" gives "1803", and month "12" with year "25" gives "2512".
        if (!CardUtils.isValidExpiryFormat(year + month)) {
            // Не хватает ведущих нулей в месяце или году
            // На случай если пришли, например, месяц 3 или год 2018
            year = StringUtils.leftPad(StringUtils.right(year, 2), 2, '0');
            month = StringUtils.leftPad(StringUtils.right(month, 2), 2, '0');
            formatter = SHORT_DATE_FORMATTER;
        }
        // A month outside 1 to 12, such as "13", makes the Joda parser throw rather than return
        // null. A valid result is midnight on the first day of that month in the system zone.
        return formatter.parseLocalDate(year + month).toDate().toInstant().atZone(ZoneId.systemDefault())
                .toLocalDateTime().truncatedTo(ChronoUnit.DAYS).withDayOfMonth(1);
    }
}
