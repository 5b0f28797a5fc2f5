/*
 * Checks that publishing a ConfigurationChangedEvent with names "a.b" and "c" calls each annotated
 * listener whose patterns match. Matched names reach a listener as a List, as a String array, or
 * not at all for a method with no parameters. The context registers the post-processor, the
 * dispatcher and the Listeners bean. The test compares the calls as a set to ignore their order,
 * then checks the size.
 */
package ru.prirario.commons.spring.events;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

public class ConfigurationEventDispatcherTest {

    @Test
    public void invokesMatchingListeners() {
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(
                ReconfigurationListenerBeanPostProcessor.class, ConfigurationEventDispatcher.class, Listeners.class)) {
            context.publishEvent(new ConfigurationChangedEvent("a.b", "c"));

            assertEquals(new HashSet<>(Arrays.asList("exact:[a.b]", "prefix:[a.b]", "no-args")),
                    new HashSet<>(context.getBean(Listeners.class).calls));
            // A size of 3 catches a listener called twice, which the set comparison would hide,
            // and confirms that "b*" did not fire.
            assertEquals(3, context.getBean(Listeners.class).calls.size());
        }
    }

    public static class Listeners {
        final List<String> calls = new ArrayList<>();

        @ReconfigurationListener(names = "a.b")
        public void exact(List<String> names) {
            calls.add("exact:" + names);
        }

        /**
         * "a.*" is expected to match "a.b" as a prefix pattern while "x" matches nothing, so the
         * array holds only a.b.
         */
        @ReconfigurationListener(names = {"x", "a.*"})
        public void prefix(String[] names) {
            calls.add("prefix:" + Arrays.toString(names));
        }

        @ReconfigurationListener(names = "c")
        public void noArgs() {
            calls.add("no-args");
        }

        /**
         * Neither "a.b" nor "c" starts with b, so this listener must stay silent.
         */
        @ReconfigurationListener(names = "b*")
        public void notMatching() {
            calls.add("b*");
        }
    }
}
