/*
 * Fills a string template by replacing each text enclosed between the left and right border
 * symbols ($ by default) with a value from a private copy of the attribute map. process collects
 * the placeholders and resolves each one through resolve, which follows dotted paths through maps
 * and bean properties. Before that, reformatDateValue stores a formatted date string under the
 * full placeholder key when the placeholder has a :'pattern' suffix or its value is a Date. Null
 * or unresolvable values become empty text.
 */
package ru.prirario.commons.templates;

import java.time.DateTimeException;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.beanutils.PropertyUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SimpleStringTemplate {

    private static final Logger logger = LoggerFactory.getLogger(SimpleStringTemplate.class);

    public static final String DEFAULT_PLACEHOLDER_BORDER_SYMBOL = "$";
    private static final String DEFAULT_DATE_FORMAT = "dd.MM.yyyy HH:mm:ss";
    private String template;
    private Map<String, Object> attributes;
    private String placeholderSymbolLeft = DEFAULT_PLACEHOLDER_BORDER_SYMBOL;
    private String placeholderSymbolRight = DEFAULT_PLACEHOLDER_BORDER_SYMBOL;


    public SimpleStringTemplate(String template, Map<String, Object> allAttributes)  {
        this.template = template;
        // Copies the map so the date strings that reformatDateValue writes stay in this instance
        // and never reach the caller's map.
        attributes = new HashMap<>(allAttributes);
    }

    public SimpleStringTemplate(String template, Map<String, Object> allAttributes, String placeholderSymbolLeft, String placeholderSymbolRight) {
        this.template = template;
        attributes = new HashMap<>(allAttributes);
        this.placeholderSymbolLeft = placeholderSymbolLeft;
        this.placeholderSymbolRight = placeholderSymbolRight;
    }


    public String process() {
        String result = template;
        // Names come in template order and the search resumes after each closing border, so "$a$
        // and $b$" gives a and b, not " and ". Null means there is nothing to substitute.
        String[] placeholders = StringUtils.substringsBetween(template, placeholderSymbolLeft, placeholderSymbolRight);
        if (placeholders == null) {
            return result;
        }

        for (String placeholder : placeholders) {
            // A Date value without a pattern gets DEFAULT_DATE_FORMAT, so the formatter never
            // receives a null pattern.
            if (StringUtils.isNotBlank(extractFormat(placeholder)) || resolve(placeholder, attributes) instanceof Date) {
                reformatDateValue(attributes, placeholder);
            }

            // Resolved again because reformatDateValue may have just stored formatted text under
            // this exact key, which the containsKey lookup in resolve finds first.
            Object value = resolve(placeholder, attributes);
            // Replaces every occurrence at once, so later copies of a repeated placeholder find
            // nothing left to replace.
            result = StringUtils.replaceEach(result,
                    new String[]{placeholderSymbolLeft + placeholder + placeholderSymbolRight},
                    new String[]{value != null ? value.toString() : ""});
        }

        return result;
    }


    /**
     * Находит значение переменной по имени.
     * Для Map сначала ищет атрибут по полному имени, затем, если в имени есть точка, спускается вглубь по частям.
     * Для остальных объектов берёт свойство через getProperty, а имя с точкой - через getNestedProperty.
     *
     * "$foo$" - attributes.get("foo")
     * "$foo.bar$" - attributes.get("foo.bar"), иначе attributes.get("foo").bar
     *
     * При неудаче пишет ошибку в лог и возвращает пустую строку. Подходит только для подстановки в текст.
     */
    private Object resolve(String placeholder, Object o) {
        try {
            if (o instanceof Map) {
                Map map = (Map) o;
                if (map.containsKey(placeholder))
                    return map.get(placeholder);

                if (placeholder.contains(".")) {
                    String nextLevel = StringUtils.substringBefore(placeholder, ".");
                    String remaining = StringUtils.substringAfter(placeholder, ".");

                    Object value = map.get(nextLevel);
                    // A missing first part passes null down; the bean lookup on null fails and is
                    // caught, so the result is an empty string.
                    return resolve(remaining, value);
                }
                // A key that is absent and has no dot yields null, which process turns into empty
                // text.
                return map.get(placeholder);
            }
            if (placeholder.contains("."))
                return PropertyUtils.getNestedProperty(o, placeholder);
            return PropertyUtils.getProperty(o, placeholder);
        } catch (Exception e) {
            logger.error("Failed to extract property " + placeholder + " from object " + o);
            return "";
        }
    }

    private void reformatDateValue(Map attributes, String placeholder) {
        // For "created:'HH:mm'" the key is created; without a suffix the whole placeholder is the
        // key.
        String dateKey = StringUtils.substringBefore(placeholder, ":'");
        String dateFormatString = extractFormat(placeholder);
        // The language attribute, ru when absent, sets the locale for text fields such as month
        // names.
        String language = String.valueOf(attributes.getOrDefault("language", "ru"));

        try {
            Object dateValue = resolve(dateKey, attributes);
            LocalDateTime dateTime;
            if (dateValue instanceof Date) {
                // Converted in the JVM's default time zone, so the output depends on the server's
                // zone setting.
                dateTime = LocalDateTime.ofInstant(((Date) dateValue).toInstant(), ZoneId.systemDefault());
                dateFormatString = StringUtils.isBlank(dateFormatString) ? DEFAULT_DATE_FORMAT : dateFormatString;
            } else {
                // Non-Date values are parsed from their text, including the empty string resolve
                // returns on failure. A failed parse raises DateTimeException, and the attribute
                // then stays unchanged.
                dateTime = parseDateInDifferentFormats(String.valueOf(dateValue));
            }

            DateTimeFormatter newFormatter = DateTimeFormatter.ofPattern(dateFormatString);
            String reformattedDate = newFormatter.withLocale(new Locale(language)).format(dateTime);

            // Stored under the full placeholder, so "created" and "created:'HH:mm'" keep separate
            // values; a plain Date placeholder overwrites the Date in the copy.
            attributes.put(placeholder, reformattedDate);
        } catch (IllegalArgumentException e) {
            logger.warn(String.format("Template format is invalid: [%s]", placeholder));
        } catch (DateTimeException e) {
            logger.warn(String.format("Template data is invalid: key=[%s] value=[%s]", dateKey, attributes.get(dateKey)));
        }

    }

    /**
     * Takes the text between the first :' and the next quote, so "created:'HH:mm'" gives HH:mm,
     * and returns null when there is no :'.
     */
    private String extractFormat(String placeholder) {
        return StringUtils.substringBetween(placeholder, ":'", "'");
    }

    /**
     * Tries each pattern in order and returns the first successful parse; when none match it
     * throws, and reformatDateValue catches that.
     */
    private LocalDateTime parseDateInDifferentFormats(String dateString) throws DateTimeException {
        List<String> dateFormats = new ArrayList();

        dateFormats.add(DEFAULT_DATE_FORMAT);
        dateFormats.add("yyyy-MM-dd HH:mm:ss");

        for (String format : dateFormats) {

            try {
                DateTimeFormatter formatter = DateTimeFormatter.ofPattern(format);
                return LocalDateTime.parse(dateString, formatter);
            } catch (DateTimeException e) {
                logger.trace(e.getMessage());
            }
        }

        throw new DateTimeException("Date parsing error");
    }
}
