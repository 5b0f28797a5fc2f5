/*
 * Reads the current timestamp from the database, so callers sharing that database take time from
 * one clock instead of each JVM's.
 */
package ru.prirario.commons.cluster;

import java.util.Date;

import javax.sql.DataSource;

import org.springframework.jdbc.core.JdbcTemplate;

public class DateService {
    private final JdbcTemplate jdbc;

    public DateService(DataSource dataSource) {
        jdbc = new JdbcTemplate(dataSource);
    }

    public Date now(){
        return jdbc.queryForObject("SELECT CURRENT_TIMESTAMP FROM XDUAL", Date.class);
    }
}
