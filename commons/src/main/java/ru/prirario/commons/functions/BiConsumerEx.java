package ru.prirario.commons.functions;

import java.util.function.BiConsumer;

/**
 * {@link BiConsumer} interface, который может бросать любое {@link Throwable}
 *
 * про {@link Throw} см. его же
 */
@FunctionalInterface
public interface BiConsumerEx<T, U> extends BiConsumer<T, U> {
    /**
     * Any Throwable from acceptEx, checked ones included, is rethrown as is without wrapping.
     */
    @Override
    default void accept(T t, U u) {
        try {
            acceptEx(t, u);
        } catch (Throwable e) {
            throw Throw.sneaky(e);
        }
    }

    void acceptEx(T t, U u) throws Throwable;
}
