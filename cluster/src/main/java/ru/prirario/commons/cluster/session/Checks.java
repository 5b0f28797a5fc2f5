/*
 * Rejects a null key, then a null value, each with a NullPointerException named after the
 * argument.
 */
package ru.prirario.commons.cluster.session;

import java.util.Objects;

/**
 * Проверки аргументов операций с сессиями.
 */
final class Checks {

    private Checks() {}

    static void requireKeyValue(Object key, Object value) {
        Objects.requireNonNull(key, "key");
        Objects.requireNonNull(value, "value");
    }
}
