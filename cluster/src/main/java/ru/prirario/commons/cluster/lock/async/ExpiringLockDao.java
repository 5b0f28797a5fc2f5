/*
 * Stores expiring locks as ASYNC_DB_LOCKS rows holding the id, the expire time in epoch millis,
 * the creator uid and the state. To acquire, it reads the current row, then either inserts a new
 * row or overwrites a free one with an UPDATE conditioned on the old expire value, so two
 * contenders cannot both win. Every operation runs in its own REQUIRES_NEW transaction. Release
 * sets the state to UNLOCKED instead of deleting, so the row stays for reuse until removeLocks
 * purges it.
 */
package ru.prirario.commons.cluster.lock.async;

import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Locale;

import javax.sql.DataSource;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.support.TransactionTemplate;

import ru.prirario.commons.cluster.lock.database.LockDao;
import ru.prirario.commons.db.JdbcTemplateUtils;

import static ru.prirario.commons.db.SQLResultReader.readRequiredLong;
import static ru.prirario.commons.db.SQLResultReader.readRequiredString;

public class ExpiringLockDao<D extends DistributedExpiringLockModelInternal> implements LockDao<PersistedExpiringLock, D> {

    private static final Logger logger = LoggerFactory.getLogger(ExpiringLockDao.class);
    /**
     * Used only to print the cleanup cutoff in logs, in the JVM's default zone.
     */
    private static final DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneId.systemDefault()).withLocale(Locale.getDefault());
    /**
     * Compare-and-set: it matches on the old EXPIRE, so if another instance has already replaced
     * the row, no row is updated.
     */
    public static final String REPLACE_LOCK_SQL = "UPDATE " +
            "ASYNC_DB_LOCKS SET EXPIRE=:expire," +
            "CREATOR_ID=:uuid, " +
            "LOCK_STATE=:state " +
            "WHERE EXPIRE=:oldExpire AND LOCK_ID=:lockId";
    public static final String INSERT_LOCK_SQL = "INSERT INTO ASYNC_DB_LOCKS (LOCK_ID, EXPIRE, CREATOR_ID, LOCK_STATE) VALUES (:lockId,:expire,:uuid,:state)";
    public static final String GET_LOCK_SQL = "SELECT EXPIRE, LOCK_ID, CREATOR_ID, LOCK_STATE FROM ASYNC_DB_LOCKS WHERE LOCK_ID = :lockId";
    public static final String UNLOCK_SQL = "UPDATE ASYNC_DB_LOCKS SET LOCK_STATE = :state WHERE LOCK_ID = :lockId";
    public static final String CLEANUP_SQL = "DELETE FROM ASYNC_DB_LOCKS WHERE EXPIRE < :createdDateExpiration";

    private final NamedParameterJdbcTemplate jdbc;
    private final TransactionTemplate transactionTemplate;

    public ExpiringLockDao(DataSource dataSource, PlatformTransactionManager transactionManager) {
        this.jdbc = new NamedParameterJdbcTemplate(dataSource);
        this.transactionTemplate = new TransactionTemplate(transactionManager);
        // Each call commits or rolls back on its own, apart from any transaction the caller has
        // open.
        this.transactionTemplate.setPropagationBehavior(Propagation.REQUIRES_NEW.value());
    }

    @Override
    @Nullable
    public PersistedExpiringLock insertLock(@NotNull D lock) {

        // Returned in every non-error branch; its state is set to LOCKED only when this call wins,
        // and that state is what callers test.
        PersistedExpiringLock persistedExpiringLock = new PersistedExpiringLock(lock.getLockId(), lock.getInstanceId());

        PersistedExpiringLock oldExpiringLock = selectLock(lock.getLockId());

        // The row exists but is free (expired or UNLOCKED), so this call tries to take it over.
        if (oldExpiringLock != null && !isLocked(oldExpiringLock)) {
            final long oldExpireTime = oldExpiringLock.getExpireTime();
            try {
                return transactionTemplate.execute(status -> {
                    // E.g. with now at 1000000 ms and a period of 30 s, the new expire is 1030000;
                    // if the old row had expire 990000, the UPDATE matches EXPIRE=990000 and
                    // succeeds only if nobody changed the row in between.
                    Instant plus = Instant.now().plus(lock.getPeriod());
                    persistedExpiringLock.setExpireTime(plus.toEpochMilli());

                    logger.debug("Replace " + lock);
                    int update = jdbc.update(REPLACE_LOCK_SQL,
                            new MapSqlParameterSource()
                                    .addValue("lockId", lock.getLockId())
                                    .addValue("expire", persistedExpiringLock.getExpireTime())
                                    .addValue("uuid", lock.getInstanceId())
                                    .addValue("oldExpire", oldExpireTime)
                                    .addValue("state", PersistedExpiringLock.LockState.LOCKED.name()));

                    if (update > 1) {
                        logger.error("found duplicate locks in db! {} by lockid {}", update, lock.getLockId());
                    }
                    // Lost the race: the lock comes back without LOCKED state, so the caller
                    // retries.
                    if (update == 0) {
                        logger.info("concurrency in locks++ cannot update old lock {} its locked!", lock.getLockId());
                        return persistedExpiringLock;
                    } else {
                        persistedExpiringLock.setState(PersistedExpiringLock.LockState.LOCKED);
                        return persistedExpiringLock;
                    }
                });
            } catch (DataAccessException ex) {
                logger.error("error on insert lock", ex);
                return null;
            }
        } else if (oldExpiringLock == null) {
            // No row yet, so one is inserted; an insert that fails with a DataAccessException,
            // which the log treats as a concurrent insert of the same id, yields null.
            return transactionTemplate.execute(status -> {
                logger.debug("Insert " + lock);
                Instant plus = Instant.now().plus(lock.getPeriod());
                persistedExpiringLock.setExpireTime(plus.toEpochMilli());
                try {
                    jdbc.update(INSERT_LOCK_SQL,
                            new MapSqlParameterSource()
                                    .addValue("lockId", lock.getLockId())
                                    .addValue("expire", persistedExpiringLock.getExpireTime())
                                    .addValue("uuid", lock.getInstanceId())
                                    .addValue("state", PersistedExpiringLock.LockState.LOCKED.name())
                    );
                } catch (DataAccessException e) {
                    logger.warn("concurrency error on insert lock: {}", lock.getLockId());
                    return null;
                }
                persistedExpiringLock.setState(PersistedExpiringLock.LockState.LOCKED);
                return persistedExpiringLock;
            });
        }

        // Reached only when the row is still locked by someone, this very handle included, so it
        // comes back without LOCKED state and the lock is not reentrant.
        return persistedExpiringLock;
    }

    @Override
    @Nullable
    public PersistedExpiringLock selectLock(@NotNull String lockId) {
        // Rows are mapped field by field and reduced by JdbcTemplateUtils.unique; callers treat a
        // null result as no row.
        return transactionTemplate.execute(status -> {
            logger.debug("Select lockId = " + lockId);

            List<PersistedExpiringLock> locks = jdbc.query(GET_LOCK_SQL,
                    new MapSqlParameterSource().addValue("lockId", lockId), (rs, rowNum) -> {
                        PersistedExpiringLock persistedExpiringLock = new PersistedExpiringLock(
                                readRequiredString(rs, "LOCK_ID"),
                                readRequiredString(rs, "CREATOR_ID"));
                        // LockState.valueOf throws if the column holds a name outside the enum.
                        persistedExpiringLock.setState(PersistedExpiringLock.LockState.valueOf(readRequiredString(rs, "LOCK_STATE")));
                        persistedExpiringLock.setExpireTime(readRequiredLong(rs, "EXPIRE"));
                        return persistedExpiringLock;
                    }
            );

            return JdbcTemplateUtils.unique(locks);
        });
    }

    @Override
    public boolean deleteLock(@NotNull String lockId) {
        return transactionTemplate.execute(status -> {
            logger.debug("Delete lockId = {}", lockId);

            // Despite the method name, this only sets the state to UNLOCKED; the row and its
            // expire stay, so later acquisitions go through the replace path.
            int updatedCount = jdbc.update(UNLOCK_SQL,
                    new MapSqlParameterSource().addValue("lockId", lockId)
                            .addValue("state", PersistedExpiringLock.LockState.UNLOCKED.name()));

            if (updatedCount > 1) {
                // Throwing inside the TransactionTemplate rolls this update back.
                throw new IllegalStateException("Two records for the same lockId were deleted. It seems you forgot to create unique index for lockId");
            }

            return updatedCount == 1;
        });
    }

    @Override
    public int removeLocks(@NotNull Duration expirePeriod) {
        // The cutoff is now minus the period: with one day, rows whose expire passed more than a
        // day ago are deleted.
        Instant loggableDate = Instant.now().minus(expirePeriod);
        long createdDateExpiration = loggableDate.toEpochMilli();
        Integer removeCount = transactionTemplate.execute(status -> jdbc.update(CLEANUP_SQL, new MapSqlParameterSource().addValue("createdDateExpiration", createdDateExpiration)));
        logger.debug("{} Async locks were removed before {}", removeCount, dateTimeFormatter.format(loggableDate));
        return removeCount;
    }

    @Override
    public boolean isLocked(@NotNull String lockId) {
        PersistedExpiringLock pLock = selectLock(lockId);
        if (pLock != null) {
            logger.trace("call isLocked pLock {} expiring: {}, now: {}, pstate {}", pLock.hashCode(),
                    pLock.getExpireTime(), Instant.now().toEpochMilli(), pLock.getState());
        }else {
            logger.trace("call isLocked but no lock return false");
        }

        // A lock counts as locked when its state is LOCKED and its expire time is still in the
        // future; the holder is not checked.
        return pLock != null && isLocked(pLock);
    }

    private boolean isLocked(PersistedExpiringLock lock) {
        return Instant.now().toEpochMilli() < lock.getExpireTime() &&
                PersistedExpiringLock.LockState.LOCKED.equals(lock.getState());
    }

}
