/*
 * Reads and writes the DB_LOCK table for the one process id given at construction, running each
 * operation in its own new transaction. insertLock records a lock stamped with the current time.
 * selectLock and isLocked find a key whatever process owns it. deleteLock and deleteLocks remove
 * only this process's rows. removeLocks purges expired rows and rows of processes with no
 * DB_LOCK_KEEPALIVE entry. deleteLocks serves DatabaseSLockRetryUnlocker and matches on the
 * creation date as well as the key.
 */
package ru.prirario.commons.cluster.lock.database;

import static ru.prirario.commons.db.JdbcTemplateUtils.unique;
import static ru.prirario.commons.db.SQLResultReader.readRequiredDate;
import static ru.prirario.commons.db.SQLResultReader.readString;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import javax.sql.DataSource;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.support.TransactionTemplate;
import org.springframework.util.CollectionUtils;

public class SLockDao implements LockDao<PersistedLock, String> {
    private static final Logger logger = LoggerFactory.getLogger(SLockDao.class);

    private final NamedParameterJdbcTemplate jdbc;
    private final TransactionTemplate transactionTemplate;
    private String processId;

    public SLockDao(DataSource dataSource, PlatformTransactionManager transactionManager, String processId) {
        this.jdbc = new NamedParameterJdbcTemplate(dataSource);
        this.transactionTemplate = new TransactionTemplate(transactionManager);
        this.processId = processId;
        // REQUIRES_NEW suspends any transaction of the caller, so each lock change commits or
        // rolls back on its own, whatever happens to the caller's work.
        this.transactionTemplate.setPropagationBehavior(TransactionDefinition.PROPAGATION_REQUIRES_NEW);
    }

    @Override
    public PersistedLock insertLock(String lockId) {
        // The creation time comes from this JVM's clock. The returned object carries the same
        // Date, which is the value a caller must pass back for deleteLocks to match the row.
        final PersistedLock persistedLock = new PersistedLock(processId, lockId, new Date());
        transactionTemplate.execute(status -> {
            logger.trace("Insert " + persistedLock);

            jdbc.update("INSERT INTO DB_LOCK (LOCK_ID, PROCESS_ID, CREATED_DATE ) " +
                            "VALUES (:lockId, :processId, :createdDate )",
                    new MapSqlParameterSource()
                            .addValue("lockId", persistedLock.getLockId())
                            .addValue("processId", persistedLock.getProcessId())
                            .addValue("createdDate", persistedLock.getCreatedDate()));
            // The callback needs no result. A failing insert propagates out of execute after
            // rollback.
            return null;
        });
        return persistedLock;
    }

    @Override
    @Nullable
    public PersistedLock selectLock(String lockId) {
        return transactionTemplate.execute(status -> {
            logger.trace("Select lockId = " + lockId);
            // Filters on the key only, not on PROCESS_ID, so a lock held by any process is found.
            List<PersistedLock> locks = jdbc.query("SELECT LOCK_ID, PROCESS_ID, CREATED_DATE " +
                            "FROM DB_LOCK WHERE LOCK_ID = :lockId",
                    new MapSqlParameterSource()
                            .addValue("lockId", lockId),
                    (rs, rowNum) -> new PersistedLock(
                            readString(rs, "PROCESS_ID"),
                            readString(rs, "LOCK_ID"),
                            readRequiredDate(rs, "CREATED_DATE"))
            );
            return unique(locks);
        });
    }

    @Override
    public boolean deleteLock(String lockId) {
        return transactionTemplate.execute(status -> {
            logger.trace("Delete processId = {}, lockId = {}", processId, lockId);
            // PROCESS_ID is part of the filter, so a process can remove only its own lock. A key
            // held by another process deletes nothing and yields false.
            int updatedCount = jdbc.update("DELETE FROM DB_LOCK WHERE PROCESS_ID = :processId AND LOCK_ID = :lockId",
                    new MapSqlParameterSource()
                            .addValue("processId", processId)
                            .addValue("lockId", lockId));
            // Throwing inside the callback makes TransactionTemplate roll back, so the extra rows
            // are not deleted.
            if (updatedCount > 1) {
                throw new IllegalStateException("Two records for the same lockId were deleted. It seems you forgot to create unique index for lockId");
            }
            return updatedCount == 1;
        });
    }

    @Override
    public int removeLocks(Duration expirePeriod) {
        // The cutoff is now minus the period. With a 10-minute period, a lock created 15 minutes
        // ago is removed and one created 5 minutes ago stays, unless its process has no keepalive
        // row.
        final Date createdDateExpiration = Date.from(Instant.now().minus(expirePeriod));
        // This statement does not filter on processId, so it purges locks of every process.
        Integer removeCount = transactionTemplate.execute(
                status -> jdbc.update(
                        "DELETE FROM DB_LOCK lo " +
                                "WHERE lo.CREATED_DATE < :createdDateExpiration " +
                                "OR " +
                                "NOT EXISTS (SELECT k.PROCESS_ID FROM DB_LOCK_KEEPALIVE k WHERE k.PROCESS_ID = lo.PROCESS_ID)",
                        new MapSqlParameterSource()
                                .addValue("createdDateExpiration", createdDateExpiration)));

        logger.debug("{} locks were removed before {}", removeCount, createdDateExpiration);

        return removeCount;
    }

    @Override
    public boolean isLocked(String lockId) {
        // True when any process holds the key, since selectLock does not filter on process.
        return selectLock(lockId) != null;
    }

    int deleteLocks(List<DatabaseSLockRetryUnlocker.ScheduledForDeletionSLockInfo> locks) {
        // An empty list would otherwise produce SQL ending in "AND ()".
        if (CollectionUtils.isEmpty(locks)) {
            return 0;
        }
        // One placeholder pair per entry. For two locks the SQL becomes DELETE FROM DB_LOCK WHERE
        // PROCESS_ID = ? AND ((LOCK_ID= ? AND CREATED_DATE= ?) OR (LOCK_ID= ? AND CREATED_DATE=
        // ?)), so the statement grows with the list, which the unlocker caps at 1000 entries.
        String batchDeleteSql = locks.stream()
                .map(item -> "(LOCK_ID= ? AND CREATED_DATE= ?)")
                .collect(Collectors.joining(" OR ",
                        "DELETE FROM DB_LOCK WHERE PROCESS_ID = ? AND (",
                        ")"));
        // Positional values must follow the SQL order: process id first, then the lock id and date
        // of each entry, 2n + 1 values in all (5 for two locks).
        List<Object> params = new ArrayList<>(locks.size() * 2 + 1);
        params.add(processId);
        locks.forEach(lockForDelete -> {
            params.add(lockForDelete.getLockId());
            params.add(lockForDelete.getCreatedDate());
        });
        return transactionTemplate.execute(status -> {
            logger.debug("Delete processId = {}, lockIds = [{}]", processId, locks);
            int updatedCount = jdbc.getJdbcOperations().update(batchDeleteSql, params.toArray());
            int totalLocks = locks.size();
            // A count below the number of entries is returned as it is, for the caller to log. A
            // count above it means duplicate keys, and throwing rolls the delete back.
            if (updatedCount > totalLocks) {
                throw new IllegalStateException("Two or more records for the same lockId were deleted. It seems you forgot to create unique index for lockId");
            }
            return updatedCount;
        });
    }
}
