/*
 * Stores session values as rows of the SESSION_MAP table, keyed by key and alias. Each value is
 * serialized and passed through a blob encoder, which encrypts it when a CryptoService is given
 * and otherwise uses the blank encoder. The value is stored next to its creation time, last access
 * time and optional timeouts. Every operation runs in its own new transaction. Expiry is evaluated
 * in SQL through EXPIRED_CONDITION: update and touch ignore expired rows, putIfAbsent deletes an
 * expired row and retries, and a single background thread started by the constructor deletes
 * expired rows at a fixed delay until shutdown.
 */
package ru.prirario.commons.cluster.session;

import com.google.common.base.Preconditions;

import java.io.Serializable;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.sql.DataSource;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.DuplicateKeyException;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.support.TransactionTemplate;

import ru.prirario.commons.cluster.Serializer;
import ru.prirario.commons.cluster.crypto.BlankBlobEncoder;
import ru.prirario.commons.cluster.crypto.BlobEncoder;
import ru.prirario.commons.cluster.crypto.CryptoBlobEncoder;
import ru.prirario.commons.cluster.crypto.EncryptedBlob;
import ru.prirario.commons.concurrent.ThreadSafe;
import ru.prirario.commons.db.JdbcTemplateUtils;
import ru.prirario.commons.db.SQLResultReader;
import ru.prirario.commons.encrypt.CryptoService;
import ru.prirario.commons.util.ScheduledExecutors;
import ru.prirario.commons.util.Threads;

@ThreadSafe
public class DatabaseSessionPersister implements SessionPersister {
    private static final Logger logger = LoggerFactory.getLogger(DatabaseSessionPersister.class);

    /**
     * An entry is expired when its access timeout plus its last access time, or its write timeout
     * plus its creation time, lies before :nowMillis. A NULL timeout turns its rule off. For
     * example, an access timeout of 60000 and a last access of 1000 expire the entry once now
     * passes 61000.
     */
    private static final String EXPIRED_CONDITION = "((EXPIRE_AFTER_ACCESS_MILLIS IS NOT NULL AND EXPIRE_AFTER_ACCESS_MILLIS + LAST_ACCESSED_TIME_MILLIS < :nowMillis) OR " +
            "(EXPIRE_AFTER_WRITE_MILLIS IS NOT NULL AND EXPIRE_AFTER_WRITE_MILLIS + CREATION_TIME_MILLIS < :nowMillis))";

    private final NamedParameterJdbcTemplate jdbc;
    private final TransactionTemplate transactionTemplate;
    private final Serializer serializer;
    private final ScheduledExecutorService executorService;

    private final BlobEncoder blobEncoder;

    /**
     * Constructor version without encryption
     *
     * @param dataSource db connection source
     */
    public DatabaseSessionPersister(DataSource dataSource) {
        // No encryption, default clean-up interval.
        this(dataSource, DEFAULT_CLEAN_UP_INTERVAL_SECONDS, null);
    }

    /**
     * Constructor version with encryption
     *
     * @param dataSource db connection source
     * @param cryptoService crypto provider
     */
    public DatabaseSessionPersister(DataSource dataSource, CryptoService cryptoService) {
        // A null service would silently select no encryption, so this constructor rejects it.
        this(dataSource, DEFAULT_CLEAN_UP_INTERVAL_SECONDS, Objects.requireNonNull(cryptoService, "cryptoService"));
    }

    public DatabaseSessionPersister(DataSource dataSource, int cleanUpIntervalSeconds, CryptoService cryptoService) {
        Objects.requireNonNull(dataSource, "dataSource");
        Preconditions.checkArgument(cleanUpIntervalSeconds > 0, "cleanUpIntervalSeconds must be positive");

        if (cryptoService != null) {
            this.blobEncoder = new CryptoBlobEncoder(cryptoService);
        } else {
            this.blobEncoder = new BlankBlobEncoder();
        }
        this.jdbc = new NamedParameterJdbcTemplate(dataSource);
        this.transactionTemplate = new TransactionTemplate(new DataSourceTransactionManager(dataSource));
        // REQUIRES_NEW makes each operation commit or roll back on its own, apart from any
        // transaction the caller holds.
        this.transactionTemplate.setPropagationBehavior(TransactionDefinition.PROPAGATION_REQUIRES_NEW);
        this.serializer = new Serializer();

        executorService = ScheduledExecutors.newSingleThreadScheduledExecutor(Threads.newThreadFactory("db-session-cleaner"));
        // The first clean-up runs one interval after construction; each later run starts one
        // interval after the previous run ends.
        executorService.scheduleWithFixedDelay(this::cleanUp, cleanUpIntervalSeconds, cleanUpIntervalSeconds, TimeUnit.SECONDS);
    }

    @Override
    public void put(SessionPersistenceKey key, SessionPersistenceValue value) {
        Checks.requireKeyValue(key, value);
        // If the key already exists, the row is deleted and the insert is tried again. The loop
        // repeats until an insert succeeds, so a concurrent writer reinserting the same key only
        // adds rounds.
        while (true) {
            try {
                insertNewValue(key, value);
                return;
            } catch (DuplicateKeyException ex) {
                remove(key);
            }
        }
    }

    @Override
    public boolean putIfAbsent(SessionPersistenceKey key, SessionPersistenceValue value) {
        Checks.requireKeyValue(key, value);
        // Presence is detected by the table raising DuplicateKeyException on insert, not by a
        // prior select.
        try {
            insertNewValue(key, value);
            return true;
        } catch (DuplicateKeyException ex) {
            // a stored entry that has expired but is not cleaned up yet counts as absent
            return removeExpired(key) && putIfAbsent(key, value);
        }
    }

    private boolean removeExpired(SessionPersistenceKey key) {
        // Deletes the row only if it is expired at this moment, so an entry that is still live is
        // kept and putIfAbsent returns false.
        return transactionTemplate.execute(status -> jdbc.update("DELETE FROM SESSION_MAP WHERE KEY = :key AND ALIAS = :alias AND "
                + EXPIRED_CONDITION, keyValues(key).addValue("nowMillis", System.currentTimeMillis())) > 0);
    }

    private void insertNewValue(SessionPersistenceKey key, SessionPersistenceValue value) {
        // Serialization and encryption happen before the transaction opens, so it stays short.
        EncryptedBlob encrypt = blobEncoder.encrypt(serializer.serialize(value.getOriginalValue()));
        transactionTemplate.execute(status ->
                jdbc.update("INSERT INTO SESSION_MAP (KEY, ALIAS, CREATION_TIME_MILLIS, LAST_ACCESSED_TIME_MILLIS, " +
                                "EXPIRE_AFTER_ACCESS_MILLIS, EXPIRE_AFTER_WRITE_MILLIS, IV, VALUE ) VALUES " +
                                "( :key, :alias, :creationTimeMillis, :lastAccessedTimeMillis, " +
                                ":expireAfterAccessMillis, :expireAfterWriteMillis, :iv,:value)",
                        keyValues(key)
                                .addValue("creationTimeMillis", value.getCreationTimeMillis())
                                .addValue("lastAccessedTimeMillis", value.getLastAccessedTimeMillis())
                                .addValue("expireAfterAccessMillis", value.getExpireAfterAccessMillis())
                                .addValue("expireAfterWriteMillis", value.getExpireAfterWriteMillis())
                                .addValue("value", encrypt.getBlob())
                                .addValue("iv", encrypt.getHexIv())));
    }

    @Override
    public <T extends Serializable> boolean updateValue(SessionPersistenceKey key, T originalValue) {
        // The new value is encrypted with the same encoder that get later uses to decrypt it.
        EncryptedBlob encrypt = blobEncoder.encrypt(serializer.serialize(originalValue));
        return transactionTemplate.execute(status -> {
            // Writing the value also counts as an access. The method returns false when the row is
            // missing or already expired.
            int updatedCount = jdbc.update("UPDATE SESSION_MAP SET VALUE = :value, IV = :iv," +
                            "LAST_ACCESSED_TIME_MILLIS = :nowMillis WHERE KEY = :key AND ALIAS = :alias AND NOT (" + EXPIRED_CONDITION + ")",
                    keyValues(key)
                            .addValue("value", encrypt.getBlob())
                            .addValue("iv", encrypt.getHexIv())
                            .addValue("nowMillis", System.currentTimeMillis()));
            return updatedCount > 0;
        });
    }

    @Override
    @Nullable
    public <T extends Serializable> SessionPersistenceValue<T> get(SessionPersistenceKey key, Class<T> clazz) {
        Objects.requireNonNull(key, "key");
        Objects.requireNonNull(clazz, "clazz");

        return transactionTemplate.execute(status -> {
            // No expiry filter here, so an expired row is still returned until it is deleted.
            List<SessionPersistenceValue> values = jdbc.query("SELECT CREATION_TIME_MILLIS, " +
                            "LAST_ACCESSED_TIME_MILLIS, EXPIRE_AFTER_ACCESS_MILLIS, EXPIRE_AFTER_WRITE_MILLIS, VALUE,IV " +
                            "FROM SESSION_MAP WHERE KEY = :key AND ALIAS = :alias",
                    keyValues(key),
                    (rs, rowNum) -> {
                        byte[] encryptedValue = rs.getBytes("VALUE");
                        String iv = SQLResultReader.readString(rs, "IV");
                        // The constructor takes the value, the access timeout, the write timeout,
                        // the creation time and the last access time, in that order.
                        return new SessionPersistenceValue<>(
                                serializer.deserialize(blobEncoder.decrypt(new EncryptedBlob(encryptedValue, iv)), clazz),
                                SQLResultReader.readLong(rs, "EXPIRE_AFTER_ACCESS_MILLIS"),
                                SQLResultReader.readLong(rs, "EXPIRE_AFTER_WRITE_MILLIS"),
                                SQLResultReader.readRequiredLong(rs, "CREATION_TIME_MILLIS"),
                                SQLResultReader.readRequiredLong(rs, "LAST_ACCESSED_TIME_MILLIS"));
                    });
            //noinspection unchecked
            return (SessionPersistenceValue<T>) JdbcTemplateUtils.unique(values);
        });
    }

    @Override
    public boolean remove(SessionPersistenceKey key) {
        Objects.requireNonNull(key, "key");
        return transactionTemplate.execute(status -> {
            int deletedCount = jdbc.update("DELETE FROM SESSION_MAP WHERE KEY = :key AND ALIAS = :alias",
                    keyValues(key));
            return deletedCount > 0;
        });
    }

    @Override
    public boolean touch(SessionPersistenceKey key) {
        Objects.requireNonNull(key, "key");
        return transactionTemplate.execute(status -> {
            // Refreshes only the last access time. It cannot revive an expired row and returns
            // false for one.
            int updatedCount = jdbc.update("UPDATE SESSION_MAP SET LAST_ACCESSED_TIME_MILLIS = :nowMillis " +
                    "WHERE KEY = :key AND ALIAS = :alias AND NOT (" + EXPIRED_CONDITION + ")",
                    keyValues(key).addValue("nowMillis", System.currentTimeMillis()));
            return updatedCount > 0;
        });
    }

    @Override
    public void cleanUp() {
        // The count is logged inside the same transaction just before the delete, so it includes
        // the expired rows about to be removed.
        transactionTemplate.execute(status -> {
            logTotalCount();
            int deletedCount = jdbc.update("DELETE FROM SESSION_MAP WHERE " + EXPIRED_CONDITION,
                    new MapSqlParameterSource().addValue("nowMillis", System.currentTimeMillis()));
            logger.debug("{} records where removed from SESSION_MAP during cleanUp", deletedCount);
            return null;
        });
    }

    @Override
    public SessionPersisterType getType() {
        return SessionPersisterType.DATABASE;
    }

    private void logTotalCount() {
        // COUNT(*) always yields one row, and its Long is unboxed to a long.
        long totalCount = jdbc.queryForObject("SELECT COUNT(*) FROM SESSION_MAP",
                new MapSqlParameterSource(), Long.class);
        logger.debug("Size(SESSION_MAP) = {}", totalCount);
    }

    @Override
    public void shutdown() {
        // Stops the cleaner thread and interrupts a clean-up that is running.
        executorService.shutdownNow();
    }

    private static MapSqlParameterSource keyValues(SessionPersistenceKey key) {
        // Key and alias together select a row in every statement.
        return new MapSqlParameterSource()
                .addValue("key", key.getKey())
                .addValue("alias", key.getAlias());
    }
}
