/*
 * Resolves currencies by their ISO numeric or alphabetic code, and converts amounts between long
 * minor units and decimal text or BigDecimal. A static block builds a numeric-code map from the
 * JDK's available currencies and adds code 933 when the JDK lacks it; getCurrency reads from that
 * map. The format and parse methods fetch a CurrencyNumberFormat from a concurrent cache keyed by
 * code and locale. Its scale factor is ten to the power of the currency's default fraction digits.
 */
package ru.prirario.commons.util;

import com.google.common.math.IntMath;

import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.util.Currency;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Данные по валютам
 */
public class Currencies {

    private static final Logger logger = LoggerFactory.getLogger(Currencies.class);

    /** Российский рубль (устаревший цифровой код) */
    public static final String RUR = "810";
    /** Российский рубль */
    public static final String RUB = "643";
    /** ЕВРО */
    public static final String EUR = "978";
    /** Доллар Сша */
    public static final String USD = "840";
    /** йена*/
    public static final String JPY = "392";
    /** Гривна*/
    public static final String UAH = "980";
    /** Британский фунт стерлингов*/
    public static final String GBP = "826";
    /** Китайский юань*/
    public static final String CNY = "156";
    /** Румынский лей*/
    public static final String RON = "946";
    /** Белорусский рубль*/
    public static final String BYR = "974";
    /** Белорусский рубль*/
    public static final String BYN = "933";
    /** Казахстанский тенге*/
    public static final String KZT = "398";

    /**
     * The alphabetic code, unlike the numeric constants above.
     */
    public static final String RUB_CODE = "RUB";

    /**
     * Filled once in the static block and read by getCurrency(int); it is a TreeMap, so entries
     * are ordered by numeric code.
     */
    private static final Map<Integer, Currency> currencyCodesMap;
    /**
     * One to three digits is treated as a numeric code; anything else goes to the JDK's alphabetic
     * lookup.
     */
    private static final Pattern NUMERIC_CODE_PATTERN = Pattern.compile("^\\d{1,3}$");
    /**
     * Keyed by the caller's raw code plus locale, so "RUB" and "643" get separate entries for the
     * same currency.
     */
    private static final Map<String, CurrencyNumberFormat> numberFormats = new ConcurrentHashMap<>();

    static {
        // Duplicates are only logged here, not fatal; the later currency in the JDK's iteration
        // wins.
        currencyCodesMap = getCurrencyCodesMap(false);
        /* Белорусский рубль с цифровым кодом 933 */
        currencyCodesMap.putIfAbsent(933, createCurrency("BYN", 2, 933));
    }

    /**
     * Создает валюту
     *
     * @param currencyCode валюта
     * @param defaultFractionDigits дефолтное значение дробной части
     * @param numericCode числовой код
     */
    private static Currency createCurrency(String currencyCode, int defaultFractionDigits,
                                           int numericCode) throws RuntimeException {
        try {
            // Reaches a non-public Currency factory through reflection; if it is not accessible,
            // the RuntimeException thrown below fails the static block and so the whole class.
            Method method = Currency.class.getDeclaredMethod("getInstance", String.class, int.class, int.class);
            method.setAccessible(true);
            return (Currency) method.invoke(null, currencyCode, defaultFractionDigits, numericCode);
        } catch (Exception e) {
            logger.debug("Error creating currency, currencyCode[{}], defaultFractionDigits[{}], numericCode[{}]",
                    currencyCode, defaultFractionDigits, numericCode);
            throw new RuntimeException(e);
        }
    }

    /**
     * Возвращает мапу с валютами
     *
     * @param failOnDuplicate throw exception on duplicate numeric code if true
     * @return Возвращает мапу с валютами
     */
    static Map<Integer, Currency> getCurrencyCodesMap(boolean failOnDuplicate) {
        Map<Integer, Currency> currencyCodesMap = new TreeMap<>();
        // Builds a fresh map on each call; the static block keeps the result, and other callers in
        // the package can pass true to check for numeric-code clashes.
        for (Currency currency : Currency.getAvailableCurrencies()) {
            String code = currency.getCurrencyCode();
            // These two alphabetic codes are dropped before their numeric codes are read, so they
            // never occupy a map key.
            if ("ROL".equalsIgnoreCase(code) || "YUM".equalsIgnoreCase(code)) {
                continue;
            }
            int numericCode = currency.getNumericCode();
            // Currencies with no numeric code report a value of zero or less and cannot be looked
            // up by number, so they are skipped.
            if (numericCode <= 0) {
                logger.debug("Skip currency " + currency + " with numeric code " + numericCode);
                continue;
            }
            // Map.put returns the replaced value, which is how a repeated numeric code is
            // detected.
            Currency prevCurrency = currencyCodesMap.put(numericCode, currency);
            if (prevCurrency != null) {
                String msg = "Duplicate currency numeric code " + numericCode + ", replacing prev=" + prevCurrency
                        + " with new=" + currency;
                logger.error(msg);
                if (failOnDuplicate) {
                    throw new IllegalStateException(msg);
                }
            }
        }
        return currencyCodesMap;
    }

    private Currencies() {
    }

    /**
     * Получает объект Currency по цифровому коду
     *
     * @param numericCode цифровой код
     * @return объект Currency
     * @throws IllegalArgumentException если Currency не найдена
     */
    @NotNull
    public static Currency getCurrency(int numericCode) {
        Currency currency = currencyCodesMap.get(numericCode);
        if (currency == null) {
            throw new IllegalArgumentException("Unknown currency numeric code ["+numericCode+"]");
        }
        return currency;
    }

    /**
     * Получает Currency по стоковому коду
     *  @param currencyCode алфавитный код "RUB"/ цифровой код "643"
     * @return объект Currency
     */
    @NotNull
    public static Currency getCurrency(String currencyCode) {
        // Trims before matching, so " 643 " resolves the same way as "643".
        if (currencyCode == null || (currencyCode = currencyCode.trim()).isEmpty()) {
            throw new IllegalArgumentException("currencyCode is empty");
        }
        if (NUMERIC_CODE_PATTERN.matcher(currencyCode).matches()) {
            // The pattern allows at most three digits, so parseInt cannot overflow; for example,
            // "643" goes to the numeric map.
            int numericCode = Integer.parseInt(currencyCode);
            return getCurrency(numericCode);
        }

        try {
            // Currency.getInstance throws for unknown codes; any runtime failure is turned into
            // IllegalArgumentException so callers see a single exception type.
            return Currency.getInstance(currencyCode);
        } catch (RuntimeException e) {
            throw new IllegalArgumentException("Unknown currency code [" + currencyCode + "]");
        }
    }

    /**
     * Преобразует сумму в long к локализованной строке для печати: 1234534 -> 12345.34
     *
     * @param currencyCode код валюты, например RUB/<br/> 643/ RUR
     * @return отформатированная строка
     */
    public static String formatAmount(long amount, String currencyCode, Locale locale) {
        // The currency code is resolved before the cache is touched, so an unknown code throws
        // instead of creating a cache entry.
        CurrencyNumberFormat tnf = getCurrencyNumberFormat(currencyCode, locale);
        return tnf.format(amount);
    }

    /**
     * Преобразует значение long в BigDecimal с учетом количества знаков после запятой в валюте
     * @param amount целое значение суммы
     * @param currencyCode код валюты
     * @return сумма в BigDecimal
     */
    public static BigDecimal formatAmountBigDecimal(long amount, String currencyCode) {
        Currency currency = getCurrency(currencyCode);
        int minorUnits = currency.getDefaultFractionDigits();
        int exponent = exponent(minorUnits);
        // Dividing by an exact power of ten always terminates, so divide needs no rounding mode.
        // For example, 1234534 for RUB, with 2 digits, becomes 1234534 / 100 = 12345.34 at scale
        // 2; JPY, with 0 digits, divides by 1.
        return new BigDecimal(amount).divide(new BigDecimal(exponent)).setScale(minorUnits);
    }

    /**
     * Преобразует строку, содержащую число с дробной частью в long
     *
     * @param amountStr    строка с decimal-числом, разделитель знаков дроби - точка или запятая
     * @param currencyCode код валюты, например RUB
     * @return целое представление суммы: 1000.62 -> 100062
     */
    public static long parseAmount(String amountStr, String currencyCode) {
        // Always parses with English symbols so that '.' is the decimal separator; commas are
        // first turned into dots, so "1000,62" parses the same as "1000.62".
        CurrencyNumberFormat tnf = getCurrencyNumberFormat(currencyCode, Locale.ENGLISH);
        return tnf.parse(amountStr.replace(',', '.'));
    }

    public static String getNumeric3Code(Currency currency) {

        // Pads to three digits, so a numeric code of 8 becomes "008".
        return StringUtils.leftPad(String.valueOf(currency.getNumericCode()), 3, "0");
    }

    private static int exponent(int minorUnits) {
        // Guava's IntMath.pow throws on int overflow instead of wrapping.
        return IntMath.pow(10, minorUnits);
    }

    @NotNull
    private static CurrencyNumberFormat getCurrencyNumberFormat(String currencyCode, Locale locale) {
        Currency currency = getCurrency(currencyCode);
        // computeIfAbsent builds each format at most once per key, and the entry is shared by all
        // threads afterwards.
        return numberFormats.computeIfAbsent(currencyCode + "_" + locale, k -> {
            int minorUnits = currency.getDefaultFractionDigits();
            int exponent = Currencies.exponent(minorUnits);
            NumberFormat nf = NumberFormat.getNumberInstance(locale);
            // Grouping is off for both output and parsing, so "1,000.62" becomes "1.000.62",
            // parsing stops at the second dot, and the value is rejected.
            nf.setGroupingUsed(false);
            // Forces trailing zeros; for example, 100 kopecks formats as "1.00" rather than "1".
            nf.setMinimumFractionDigits(minorUnits);
            return new CurrencyNumberFormat(nf, exponent);
        });
    }

    private static BigDecimal toBigDecimal(Number number) {
        if (number instanceof BigDecimal) {
            return (BigDecimal) number;
        }
        if (number instanceof Long ||
            number instanceof Integer) {
            return BigDecimal.valueOf(number.longValue());
        }
        if (number instanceof Double) {
            return BigDecimal.valueOf((Double) number);
        }
        throw new IllegalArgumentException("Could not cast " + number.getClass() + " with value "
                        + number + " to BigDecimal");
    }

    /**
     * Pairs a shared NumberFormat with the minor-unit scale. NumberFormat is not thread-safe and
     * cached instances are shared, so both methods are synchronized.
     */
    private static class CurrencyNumberFormat {
        private final NumberFormat numberFormat;
        private final int exponent;

        CurrencyNumberFormat(NumberFormat numberFormat, int exponent) {
            this.numberFormat = numberFormat;
            this.exponent = exponent;
        }

        synchronized String format(long amount) {
            // Divides in double before formatting; for example, 1234534 with exponent 100 becomes
            // 12345.34.
            return numberFormat.format((double) amount / exponent);
        }

        synchronized long parse(String amountStr) {
            try {
                ParsePosition position = new ParsePosition(0);
                Number number = numberFormat.parse(amountStr, position);
                // Rejects input that parsed nothing, and input with leftover characters, such as
                // "12.3x", where parsing stops before the end.
                if (number == null || position.getIndex() != amountStr.length()) {
                    throw new ParseException(amountStr, position.getErrorIndex());
                }
                // A Double result goes through BigDecimal.valueOf, which uses the shortest decimal
                // string, so 1000.62 stays exactly 1000.62 before scaling.
                BigDecimal value = toBigDecimal(number);
                // longValueExact throws when a fraction remains after scaling. For example,
                // "1000.62" for RUB gives 100062, while "1.005" gives 100.5, which is rejected.
                return value.multiply(BigDecimal.valueOf(exponent)).longValueExact();
            } catch (ParseException | ArithmeticException e) {
                throw new IllegalArgumentException("Illegal amount value [" + amountStr + "]");
            }
        }

        @Override
        public String toString() {
            return "CurrencyNumberFormat{" +
                    "numberFormat=" + numberFormat +
                    ", exponent=" + exponent +
                    '}';
        }
    }
}
