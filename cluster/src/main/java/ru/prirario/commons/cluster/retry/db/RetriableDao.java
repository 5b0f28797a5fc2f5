/*
 * JDBC access to the RETRIABLE_TASK and RETRIABLE_TRASH tables for one queue, each method running
 * in its own new transaction. Ownership of a task is tracked in HOLDED_BY. Save creates a row
 * already held by its creator. Fetch skips rows whose holder still has a DB_LOCK_KEEPALIVE row.
 * Reschedule, delete and moveToTrash change a row only while the given process holds it, returning
 * false otherwise, and markInProgress and unmarkInProgress set or clear the holder for a list of
 * uids.
 */
package ru.prirario.commons.cluster.retry.db;

import java.util.Date;
import java.util.List;

import javax.sql.DataSource;

import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

import ru.prirario.commons.db.SQLResultReader;

class RetriableDao {
    private final NamedParameterJdbcTemplate jdbc;
    private final TransactionTemplate transactionTemplate;
    private final String queueName;

    public RetriableDao(DataSource dataSource, String queueName) {
        this.jdbc = new NamedParameterJdbcTemplate(dataSource);
        this.transactionTemplate = new TransactionTemplate(new DataSourceTransactionManager(dataSource));
        // REQUIRES_NEW suspends any transaction active on the calling thread, so each DAO call
        // commits or rolls back on its own.
        this.transactionTemplate.setPropagationBehavior(TransactionTemplate.PROPAGATION_REQUIRES_NEW);
        this.queueName = queueName;
    }

    /** Пометить выбранные задачи как взятые в работу процессом. */
    public void markInProgress(final List<String> uids, final String processId) {
        // Claims the listed rows by UUID alone, overwriting whatever holder they had.
        transactionTemplate.execute((status) -> {
            return jdbc.update("UPDATE RETRIABLE_TASK SET HOLDED_BY = :processId WHERE UUID in (:uids)", new MapSqlParameterSource()
                .addValue("uids", uids)
                .addValue("processId", processId));
        });
    }

    /** Сбросить признак блокировки задач, которые наш процесс попытался было выбрать, но по какой то причине так и не запроцессил. */
    public void unmarkInProgress(final List<String> uids) {
        // Clears the holder on the listed rows regardless of which process held them.
        transactionTemplate.execute((status) -> {
            return jdbc.update("UPDATE RETRIABLE_TASK SET HOLDED_BY = null WHERE UUID in (:uids)", new MapSqlParameterSource()
                .addValue("uids", uids));
        });
    }

    /**
     * Releases the row and sets its next run date and attempt number in one update. Returns true
     * only if exactly one row matched, so a row held by another process, or already removed, gives
     * false.
     */
    public boolean reschedule(final String uid, final Date nextDate, final int nextAttemptNumber, final String processId) {
        return transactionTemplate.execute((status) -> {
            int cnt = jdbc.update("UPDATE RETRIABLE_TASK SET HOLDED_BY = null, NEXT_DATE = :nextDate, ATTEMPT_NUMBER = :nextAttemptNumber WHERE UUID = :uid AND HOLDED_BY = :processId", new MapSqlParameterSource()
                .addValue("uid", uid)
                .addValue("nextDate", nextDate)
                .addValue("processId", processId)
                .addValue("nextAttemptNumber", nextAttemptNumber));

            return cnt == 1;
        });
    }

    /**
     * Copies the held row into the trash with the trashing process as CREATED_BY, the current time
     * and the reason. The original is deleted only if that insert copied exactly one row, and both
     * steps run in one transaction.
     */
    public boolean moveToTrash(String uid, TrashReason reason, String processId) {
        return transactionTemplate.<Boolean>execute((status) -> {
            int cnt = jdbc.update("INSERT INTO RETRIABLE_TRASH (UUID, QUEUE_NAME, CREATED_DATE, NEXT_DATE, ATTEMPT_NUMBER, CLASS_NAME, CREATED_BY, DATA, IV, TRASH_DATE, TRASH_REASON) (SELECT UUID, QUEUE_NAME, CREATED_DATE, NEXT_DATE, ATTEMPT_NUMBER, CLASS_NAME, :processId, DATA, IV, :now, :reason FROM RETRIABLE_TASK WHERE UUID = :uid AND HOLDED_BY = :processId)",
                new MapSqlParameterSource()
                    .addValue("uid", uid)
                    .addValue("processId", processId)
                    .addValue("now", new Date())
                    .addValue("reason", reason.toString()));

            boolean insertSuccessfull = cnt == 1;
            if (insertSuccessfull) {
                jdbc.update("DELETE FROM RETRIABLE_TASK WHERE UUID = :uid",
                    new MapSqlParameterSource().addValue("uid", uid));
            }

            return insertSuccessfull;
        });
    }

    /**
     * Removes trash rows of this queue whose trash date is strictly before the given date and
     * returns how many were removed.
     */
    public int deleteOutdatedTrash(Date beforeDate) {
        return transactionTemplate.<Integer>execute((status) ->
            jdbc.update("DELETE FROM RETRIABLE_TRASH WHERE TRASH_DATE < :beforeDate and QUEUE_NAME = :queueName",
                new MapSqlParameterSource()
                    .addValue("beforeDate", beforeDate)
                    .addValue("queueName", queueName)
            )
        );
    }


    /**
     * Deletes only while this process still holds the row; true means exactly one row was removed.
     */
    public boolean delete(String uid, final String processId) {
        return transactionTemplate.execute((status) -> {
            int cnt = jdbc.update("DELETE FROM RETRIABLE_TASK WHERE UUID = :uid AND HOLDED_BY = :processId",
                new MapSqlParameterSource().addValue("uid", uid)
                    .addValue("processId", processId));

            return cnt == 1;
        });
    }

    /**
     * Собрать {@code size} задач на обработку.
     *
     * @param size   сколько всего собрать
     */
    public List<RetriableEntity> fetch(int size, String processId, Date invokeByOtherProcessThreshold) {
        // The k join keeps rows that are unheld or whose holder has no keepalive row. The o join
        // also hides rows created by another live process whose next date is after the threshold;
        // rows this process created are never hidden by it. Example: with a threshold of one
        // minute ago, another live process's task due 30 seconds ago is skipped, while one due 2
        // minutes ago is returned.
        final String getRowsSelect = "SELECT r.UUID, r.NEXT_DATE, r.ATTEMPT_NUMBER, r.CLASS_NAME, r.DATA, r.IV FROM RETRIABLE_TASK r " +
            "LEFT JOIN DB_LOCK_KEEPALIVE k ON k.PROCESS_ID = r.HOLDED_BY " +
            "LEFT JOIN DB_LOCK_KEEPALIVE o ON o.PROCESS_ID = r.CREATED_BY AND o.PROCESS_ID <> :processId AND r.NEXT_DATE > :invokeByOtherProcessThreshold " +
            "WHERE r.NEXT_DATE < :now AND r.QUEUE_NAME = :queueName AND k.PROCESS_ID is null AND o.PROCESS_ID is null " +
            "ORDER BY r.NEXT_DATE ";
        return transactionTemplate.execute((status) -> {
            // FETCH NEXT n ROWS ONLY caps the result at size rows, earliest next date first, with
            // size appended as text rather than bound. IV is read as optional, and every other
            // column is read as required.
            return jdbc.query(getRowsSelect + "FETCH NEXT " + size + " ROWS ONLY ",
                new MapSqlParameterSource()
                    .addValue("processId", processId)
                    .addValue("invokeByOtherProcessThreshold", invokeByOtherProcessThreshold)
                    .addValue("now", new Date())
                    .addValue("queueName", queueName),
                (rs, rowNum) -> new RetriableEntity()
                    .setEncryptedData(rs.getBytes("DATA"))
                    .setIv(SQLResultReader.readString(rs, "IV"))
                    .setAttemptNumber(SQLResultReader.readRequiredInteger(rs, "ATTEMPT_NUMBER"))
                    .setClassName(SQLResultReader.readRequiredString(rs, "CLASS_NAME"))
                    .setUid(SQLResultReader.readRequiredString(rs, "UUID"))
                    .setNext(SQLResultReader.readRequiredDate(rs, "NEXT_DATE")));
        });
    }


    /**
     * The creating process goes into both CREATED_BY and HOLDED_BY, so the new row starts out
     * claimed, and fetch will not return it while that process has a keepalive row; CREATED_DATE
     * comes from the application clock.
     */
    public void save(final RetriableEntity entity, final String processId) {
        transactionTemplate.execute((status) -> {
            return jdbc.update("INSERT INTO RETRIABLE_TASK (UUID, NEXT_DATE, ATTEMPT_NUMBER, CLASS_NAME, CREATED_BY, HOLDED_BY, DATA, IV, CREATED_DATE, QUEUE_NAME) " +
                "VALUES (:uid, :next_date, :attempt_number, :class_name, :process_id, :process_id, :data, :iv, :now, :queueName)",
                new MapSqlParameterSource()
                    .addValue("uid", entity.getUid())
                    .addValue("next_date", entity.getNext())
                    .addValue("attempt_number", entity.getAttemptNumber())
                    .addValue("class_name", entity.getClassName())
                    .addValue("process_id", processId)
                    .addValue("data", entity.getEncryptedData())
                    .addValue("iv", entity.getIv())
                    .addValue("now", new Date())
                    .addValue("queueName", queueName));
        });
    }
}
