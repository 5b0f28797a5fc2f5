/*
 * Remembers the last primary key read from a ResultSet for each key name, so a caller can tell
 * when a row begins a new record.
 */
package ru.prirario.commons.db;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;

public class SQLPrimaryKeys {
    private HashMap<String, Object> keys = new HashMap<>();

    public boolean addPK(ResultSet rs, String primaryKeyName) throws SQLException {
        Object primaryKey = SQLResultReader.read(rs, primaryKeyName);
        if (primaryKey == null) {
            return false;
        } else {
            Object previousKey = keys.get(primaryKeyName);
            keys.put(primaryKeyName, primaryKey);
            // True when the key is new or differs from the stored one. A null read returns false
            // and leaves the stored key unchanged.
            return previousKey == null || !previousKey.equals(primaryKey);
        }
    }

    public <T> T get(String primaryKeyName) {
        return (T) keys.get(primaryKeyName);
    }
}
