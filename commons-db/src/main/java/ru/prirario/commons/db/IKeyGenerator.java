/*
 * Generates a non-null key of type K for a given key name.
 */
package ru.prirario.commons.db;

import org.jetbrains.annotations.NotNull;

public interface IKeyGenerator<K> {
    @NotNull
    K generateKeyForName(String keyName);
}
