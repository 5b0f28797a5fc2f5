/*
 * Checks through JUnit how SimpleStringTemplate fills placeholders from a map of attributes. Each
 * test builds its own map, constructs a template over a text and calls process() once per
 * template. Together the tests cover nested and dotted keys, bean properties, absent keys, custom
 * borders and date formatting.
 */
package ru.prirario.commons.templates;

import static org.junit.Assert.assertEquals;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class SimpleStringTemplateTest {

    @Test
    public void replacesPlainAndNestedPlaceholders() {
        Map<String, Object> client = new HashMap<>();
        client.put("name", "Ivan");
        Map<String, Object> attributes = new HashMap<>();
        attributes.put("client", client);
        // The key holds a literal dot, and no "order" map exists here, so $order.id$ is expected
        // to resolve to 42 through this key.
        attributes.put("order.id", 42);
        attributes.put("template", new Template("Receipt"));

        // $missing$ has no attribute and is expected to vanish, leaving nothing after "Receipt".
        String result = new SimpleStringTemplate("Dear $client.name$, order $order.id$: $template.subject$$missing$",
                attributes).process();
        assertEquals("Dear Ivan, order 42: Receipt", result);
        assertEquals("no placeholders", new SimpleStringTemplate("no placeholders", attributes).process());
    }

    @Test
    public void customBorders() {
        Map<String, Object> attributes = new HashMap<>();
        attributes.put("amount", "100.00");
        // $amount$ stays literal, so the given borders replace the default dollar signs rather
        // than being added to them.
        assertEquals("Paid 100.00 $amount$",
                new SimpleStringTemplate("Paid {{amount}} $amount$", attributes, "{{", "}}").process());
    }

    @Test
    public void formatsDates() throws Exception {
        Date date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2025-03-01 10:20:30");
        Map<String, Object> attributes = new HashMap<>();
        attributes.put("paid", date);
        // A string in this form is expected to be formatted like a date: the 'd MMM' pattern turns
        // it into "5 Mar".
        attributes.put("due", "2025-03-05 00:00:00");
        // The expected month names, "March" and "Mar", are English with this attribute set.
        attributes.put("language", "en");
        String result = new SimpleStringTemplate("$paid$ / $paid:'dd MMMM yyyy'$ / $due:'d MMM'$", attributes).process();
        // Without a pattern, the date is expected in dd.MM.yyyy HH:mm:ss form.
        assertEquals("01.03.2025 10:20:30 / 01 March 2025 / 5 Mar", result);

        Map<String, Object> order = new HashMap<>();
        order.put("paid", date);
        order.put("due", "2025-03-05 00:00:00");
        attributes.put("order", order);
        result = new SimpleStringTemplate("$order.paid$ / $order.due:'d MMM'$", attributes).process();
        assertEquals("01.03.2025 10:20:30 / 5 Mar", result);
    }

    /**
     * Its public getter is what lets $template.subject$ be expected to give "Receipt".
     */
    public static class Template {
        private final String subject;

        Template(String subject) {
            this.subject = subject;
        }

        public String getSubject() {
            return subject;
        }
    }
}
