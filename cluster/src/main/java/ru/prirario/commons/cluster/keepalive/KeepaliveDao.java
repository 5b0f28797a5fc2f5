/*
 * Stores one heartbeat row per process in DB_LOCK_KEEPALIVE, keyed by process id and carrying an
 * expiry date. A process inserts its row once and then keeps moving the expiry forward. A sweep
 * deletes rows whose expiry has passed. All dates come from the caller, so the rows follow
 * whatever clock the caller uses.
 */
package ru.prirario.commons.cluster.keepalive;

import java.util.Date;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;

public class KeepaliveDao {
    private static final Logger logger = LoggerFactory.getLogger(KeepaliveDao.class);

    private final NamedParameterJdbcTemplate jdbc;

    public KeepaliveDao(DataSource dataSource) {
        jdbc = new NamedParameterJdbcTemplate(dataSource);
    }

    public void insertKeepalive(String processId, Date expiryDate) {
        logger.debug("Insert keep alive for processId = {}, expiryDate = {}", processId, expiryDate);
        jdbc.update("INSERT INTO DB_LOCK_KEEPALIVE (PROCESS_ID, EXPIRY_DATE ) VALUES (:processId, :expiryDate )",
                new MapSqlParameterSource().
                        addValue("processId", processId).
                        addValue("expiryDate", expiryDate));
    }

    public boolean updateKeepalive(String processId, Date expiryDate) {
        int updatedCount = jdbc.update("UPDATE DB_LOCK_KEEPALIVE SET EXPIRY_DATE = :expiryDate WHERE PROCESS_ID = :processId",
                new MapSqlParameterSource()
                        .addValue("expiryDate", expiryDate)
                        .addValue("processId", processId)
        );
        // More than one row for an id means PROCESS_ID has no unique constraint, and the
        // one-row-per-process model breaks, so this is treated as fatal.
        if (updatedCount > 1) {
            throw new IllegalStateException("Two records for the same processId were updated. It seems you forgot to create unique index for processId");
        } else if(updatedCount == 1) {
            logger.trace("Updated keepalive processId = {}, expiryDate = {}", processId, expiryDate);
        }
        // False means no row exists, for example after a sweep deleted an expired row;
        // KeepaliveService then inserts the row again.
        return updatedCount == 1;
    }

    public int removeKeepalives(Date beforeDate) {
        // The comparison is strict, so a row that expires exactly at beforeDate survives.
        int removed = jdbc.update("DELETE FROM DB_LOCK_KEEPALIVE WHERE EXPIRY_DATE < :beforeDate", new MapSqlParameterSource()
                .addValue("beforeDate", beforeDate));
        if(removed > 0) {
            logger.debug("{} keepalive records created before {} were removed ", removed, beforeDate);
        }
        return removed;
    }

}
