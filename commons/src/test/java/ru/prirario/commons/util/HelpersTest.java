/*
 * Exercises small shared helpers: cause-chain selection of exceptions, a rate limiter,
 * single-element and blank checks, enum lookup by name, bean printing, a string-backed writer and
 * a functional interface whose method may throw checked exceptions.
 */
package ru.prirario.commons.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import ru.prirario.commons.functions.BiConsumerEx;

public class HelpersTest {

    @Test
    public void exceptionSelectorUnwrapsAndPicksByPriority() {
        IOException io = new IOException("io");
        IllegalStateException state = new IllegalStateException("state", io);
        // Chain from the outside in: UncheckedIOException, IOException inner,
        // IllegalStateException state, IOException io.
        RuntimeException wrapper = new UncheckedIOException("wrap", new IOException("inner", state));

        ExceptionSelector selector = ExceptionSelector.Builder.start(wrapper)
                .unwrap(UncheckedIOException.class)
                .setExceptionPoolToFind(IllegalArgumentException.class, IllegalStateException.class)
                .build();
        // After the outer UncheckedIOException is unwrapped the origin is the inner IOException,
        // and the pool search down its causes returns the state instance itself.
        assertSame(state, selector.getErrorOrRethrow());
        assertEquals("inner", selector.getOrigin().getMessage());

        ExceptionSelector absent = ExceptionSelector.Builder.start(io)
                .setExceptionPoolToFind(IllegalArgumentException.class)
                .build();
        // With no pooled type in the chain, getErrorOrOrigin falls back to the origin and
        // getErrorOrRethrow throws that same checked exception.
        assertSame(io, absent.getErrorOrOrigin());
        assertSame(io, assertThrows(IOException.class, absent::getErrorOrRethrow));
    }

    @Test
    public void throttleServiceLimitsRate() {
        ThrottleService throttle = new ThrottleService(1, Duration.ofMillis(30));
        // The second call follows the first well inside the 30 ms window; a pause longer than that
        // between them could let it pass.
        assertTrue(throttle.throttler());
        assertFalse(throttle.throttler());
        // A limit of zero is expected to let the first call through.
        assertTrue(new ThrottleService(0, Duration.ofMillis(30)).throttler());
    }

    @Test
    public void smallHelpers() {
        assertNull(CommonUtils.singleOrNull(Collections.emptyList()));
        assertEquals("a", CommonUtils.singleOrNull(Collections.singletonList("a")));
        assertThrows(IllegalArgumentException.class, () -> CommonUtils.singleOrEmpty(Arrays.asList("a", "b")));
        // A string of only spaces counts as empty.
        assertThrows(IllegalArgumentException.class, () -> CommonUtils.requireNonEmpty(" ", "empty"));

        assertEquals(TimeUnit.SECONDS, EnumUtils.toEnum("SECONDS", TimeUnit.class));
        assertNull(EnumUtils.toEnum(null, TimeUnit.class));
        assertThrows(IllegalArgumentException.class, () -> EnumUtils.toEnum("WEEKS", TimeUnit.class));

        String bean = BeanUtils.beanToString(new Country().setAlpha2("RU"));
        // Fields left null are expected to print as <null>.
        assertTrue(bean, bean.startsWith("Country[") && bean.contains("alpha2=RU") && bean.contains("name=<null>"));

        PrintStringWriter writer = new PrintStringWriter();
        writer.print("line");
        assertEquals("line", writer.toString());

        BiConsumerEx<String, String> failing = (a, b) -> {
            throw new IOException(a + b);
        };
        // accept declares a checked exception, so the IOException reaches assertThrows unwrapped,
        // with message a + b.
        assertEquals("ab", assertThrows(IOException.class, () -> failing.accept("a", "b")).getMessage());
    }
}
