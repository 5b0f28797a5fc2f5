/*
 * Static helpers for Spring JDBC code: they read a generated key from a KeyHolder, build batch
 * parameter arrays, check that a transaction is active, and reduce a query result to one element.
 * Each method stands alone and shares no state.
 */
package ru.prirario.commons.db;

import java.util.Collection;
import java.util.Objects;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.springframework.dao.IncorrectResultSizeDataAccessException;
import org.springframework.jdbc.core.namedparam.SqlParameterSource;
import org.springframework.jdbc.support.KeyHolder;
import org.springframework.transaction.support.TransactionSynchronizationManager;

public class JdbcTemplateUtils {
    private JdbcTemplateUtils() {
    }

    private static @NotNull Number getNumberKey(KeyHolder keyHolder, String keyName) {
        // getKeys() is the single row of generated keys keyed by column name. The value is cast to
        // Number, so a non-numeric key throws ClassCastException.
        Number value = (Number) keyHolder.getKeys().get(keyName);
        if (value == null) {
            throw new IllegalStateException("Missing key [" + keyName + "]");
        }
        return value;
    }

    public static long getLongKey(KeyHolder keyHolder, String keyName) {
        return getNumberKey(keyHolder, keyName).longValue();
    }

    public static SqlParameterSource[] toBatchArray(Stream<? extends SqlParameterSource> batch) {
        // Null entries are dropped, so the array can be shorter than the stream.
        return batch.filter(Objects::nonNull).toArray(SqlParameterSource[]::new);
    }

    public static void requireTransaction() {
        // Passes only inside a real transaction, not one merely synchronized without a
        // transaction.
        if (!TransactionSynchronizationManager.isActualTransactionActive()) {
            throw new IllegalStateException("Transaction is not started");
        }
    }

    public static @Nullable <T> T unique(Collection<T> values) {
        if (values.isEmpty()) {
            return null;
        }

        // Two or more elements are an error, zero gives null, and exactly one is returned.
        if (values.size() > 1) {
            throw new IncorrectResultSizeDataAccessException(1, values.size());
        }

        return values.iterator().next();
    }
}
