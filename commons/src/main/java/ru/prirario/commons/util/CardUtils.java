package ru.prirario.commons.util;

import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.joda.time.DateTime;

/**
 * Общие операции с картами
 */
public class CardUtils {
    public static final Pattern PAN_PATTERN = Pattern.compile("\\d{12,19}");
    public static final Pattern EXPIRY_PATTERN = Pattern.compile("\\d{6}");

    private CardUtils() {}

    /**
     * Проверить, что строка соответствует формату даты expiry yyyyMM (шесть цифр)
     * @param expiryDate дата в виде строки
     * @return true, если expiryDate состоит из шести цифр
     */
    public static boolean isValidExpiryFormat(String expiryDate) {
        return EXPIRY_PATTERN.matcher(expiryDate).matches();
    }

    /**
     * Проверить, что строка является валидной и карта просрочена по этой дате
     * @param expiryDate дата в виде строки
     * @return true, если expiryDate < текущего времени
     */
    public static boolean isExpired(String expiryDate) {
        // A string that is not yyyyMM makes the Joda parse throw instead of returning false.
        return isExpired(DateFormatters.parseJodaExpiry(expiryDate));
    }

    /**
     * Проверить, что карта просрочена по этой дате
     * @param expiryDate дата истечения
     * @return true, если expiryDate < текущего времени
     */
    @Deprecated
    public static boolean isExpired(DateTime expiryDate) {

        // Joda variant of the rule below. For 202403 the cutoff is 2024-03-31 23:59, the last
        // minute of the expiry month.
        return expiryDate != null && expiryDate.plusMonths(1).withDayOfMonth(1).withMillisOfDay(0).minusMinutes(1).isBefore(new DateTime());
    }

    /**
     * Проверить, что дата является валидной и карта просрочена по этой дате
     * @param month месяц
     * @param year год
     * @return true, если month/year < текущей даты
     */
    public static boolean isExpired(Integer month, Integer year) {
        // A null month or year counts as not expired. A month outside 1..12 makes LocalDateTime.of
        // throw.
        return month != null && year != null &&
                isExpired(LocalDateTime.of(year, month, 1, 0, 0));
    }

    /**
     * Проверить, что строка является валидной и карта просрочена по этой дате
     * @param month месяц
     * @param year год
     * @return true, если month/year < текущей даты
     */
    public static boolean isExpired(String month, String year) {
        // Blank or non-digit parts make the formatter return null, which counts as not expired.
        return isExpired(DateFormatters.formatExpiryAsLocalDateTime(month, year));
    }

    /**
     * Проверить, что карта просрочена по этой дате
     * @param expiryDate дата истечения
     * @return true, если expiryDate < текущего времени
     */
    public static boolean isExpired(LocalDateTime expiryDate) {
        // The card stays valid through its whole expiry month. For 2024-03-01 this gives
        // 2024-04-01 00:00 minus one minute = 2024-03-31 23:59. The card is expired only after
        // that.
        return expiryDate != null && expiryDate.plusMonths(1).withDayOfMonth(1).minusMinutes(1)
                .truncatedTo(ChronoUnit.MILLIS).isBefore(LocalDateTime.now());
    }

    public static boolean isPanCorrect(@NotNull String pan){
        // Needs 12 to 19 digits with no separators, plus a passing Luhn check.
        return !StringUtils.isBlank(pan) && PAN_PATTERN.matcher(pan).matches() && Luhn.checkLuhn10(pan);
    }

}
