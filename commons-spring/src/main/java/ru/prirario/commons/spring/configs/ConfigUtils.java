package ru.prirario.commons.spring.configs;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.commons.logging.Log;

/**
 * Общие операции чтения настроек из базы данных.
 */
public class ConfigUtils {

    private ConfigUtils() {}

    /**
     * Закрыть ресурсы JDBC в обратном порядке, записав ошибки закрытия в лог и не пробрасывая их
     */
    public static void close(Connection conn, Statement stmt, ResultSet rs, Log log) {
        // Closed in reverse of opening. Each close is attempted even if an earlier one failed.
        closeQuietly(rs, "result set", log);
        closeQuietly(stmt, "statement", log);
        closeQuietly(conn, "connection", log);
    }

    private static void closeQuietly(AutoCloseable closeable, String name, Log log) {
        // Null is skipped, since callers close resources that may never have been opened.
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (Exception e) {
            log.error("Failed to close " + name, e);
        }
    }
}
