/*
 * Checks that methods annotated with PostInitialize run once during context creation, ordered by
 * their order value across beans, package-private methods included. Second is registered before
 * First, yet order -1 makes First run first. A later call to start must not run them again.
 */
package ru.prirario.commons.spring.postinitialize;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

public class PostInitializeListenerTest {

    static final List<String> calls = new ArrayList<>();

    @Test
    public void runsAnnotatedMethodsOnceInOrder() {
        // The list is static and shared across runs, so it is cleared before each run.
        calls.clear();
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(
                PostInitializeListener.class, Second.class, First.class)) {
            assertEquals(Arrays.asList("first", "second:1", "second:2"), calls);
            context.start();
            assertEquals(3, calls.size());
        }
    }

    public static class First {
        @PostInitialize(order = -1)
        public void init() {
            calls.add("first");
        }
    }

    public static class Second {
        @PostInitialize(order = 1)
        void one() {
            calls.add("second:1");
        }

        @PostInitialize(order = 2)
        public void two() {
            calls.add("second:2");
        }
    }
}
