/*
 * Reads typed column values from a JDBC ResultSet by column name. Each reader goes through read or
 * readRequired, which call a ResultSet getter through ResultReadFunction. The nullable readers
 * return null for SQL NULL, and the required readers throw IllegalArgumentException instead.
 * Numeric readers fetch the column with getObject and narrow the Number to the wanted type.
 */
package ru.prirario.commons.db;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SQLResultReader {
    private SQLResultReader() {
    }

    @Nullable
    public static Integer readInteger(ResultSet rs, String paramName) throws SQLException {
        // A non-numeric column value throws ClassCastException here.
        Number val = (Number) read(rs, paramName);
        if (val == null) {
            return null;
        } else {
            // intValue narrows without a range check, so a long of 3000000000 becomes a negative
            // int.
            return val.intValue();
        }
    }

    public static int readRequiredInteger(ResultSet rs, String paramName) throws SQLException {
        Number val = (Number) read(rs, paramName);
        checkRequiredResult(paramName, val);
        return val.intValue();
    }

    @Nullable
    public static String readString(ResultSet rs, String paramName) throws SQLException {
        return read(rs::getString, paramName);
    }

    @NotNull
    public static String readRequiredString(ResultSet rs, String paramName) throws SQLException {
        return readRequired(rs::getString, paramName);
    }

    @Nullable
    public static Long readLong(ResultSet rs, String paramName) throws SQLException {
        Number val = (Number) read(rs, paramName);
        if (val == null) {
            return null;
        } else {
            return val.longValue();
        }
    }

    public static long readRequiredLong(ResultSet rs, String paramName) throws SQLException {
        Number val = (Number) read(rs, paramName);
        checkRequiredResult(paramName, val);
        return val.longValue();
    }

    @Nullable
    public static Byte readByte(ResultSet rs, String paramName) throws SQLException {
        Number val = (Number) read(rs, paramName);
        if (val == null) {
            return null;
        } else {
            return val.byteValue();
        }
    }

    public static byte readRequiredByte(ResultSet rs, String paramName) throws SQLException {
        Number val = (Number) read(rs, paramName);
        checkRequiredResult(paramName, val);
        return val.byteValue();
    }

    @Nullable
    public static Boolean readBoolean(ResultSet rs, String paramName) throws SQLException {
        // getBoolean returns a primitive that is boxed here, so the value is never null, and SQL
        // NULL comes back as false.
        return read(rs::getBoolean, paramName);
    }

    public static boolean readRequiredBoolean(ResultSet rs, String paramName) throws SQLException {
        return readRequired(rs::getBoolean, paramName);
    }

    @Nullable
    public static Date readDate(ResultSet rs, String paramName) throws SQLException {
        return fixDateClass(read(rs::getTimestamp, paramName));
    }

    @NotNull
    public static Date readRequiredDate(ResultSet rs, String paramName) throws SQLException {
        return fixDateClass(readRequired(rs::getTimestamp, paramName));
    }

    /**
     * getTimestamp returns java.sql.Timestamp, a Date subclass. It is copied into a plain Date
     * from its millisecond time, which drops any sub-millisecond nanos.
     */
    private static Date fixDateClass(Date date) {
        if (date != null && date.getClass() != Date.class) {
            return new Date(date.getTime());
        }

        return date;
    }

    @Nullable
    public static <E extends Enum<E>> E readEnum(ResultSet rs, String paramName, Class<E> enumClass)
            throws SQLException {
        String str = (String) read(rs, paramName);
        if (str == null) {
            return null;
        }

        // Enum.valueOf throws IllegalArgumentException when the string matches no constant
        // exactly, case included.
        return Enum.valueOf(enumClass, str);
    }

    @Nullable
    public static Object read(ResultSet rs, String name) throws SQLException {
        return read(rs::getObject, name);
    }

    @Nullable
    public static <T> T read(ResultReadFunction<String, T> function, String name) throws SQLException {
        // Tries the upper-case name first. It falls back to the lower-case name only when that
        // read gives null, so a NULL column is read twice.
        T o = function.apply(name.toUpperCase());
        if (o != null) {
            return o;
        } else {
            return function.apply(name.toLowerCase());
        }
    }

    public static <T> @NotNull T readRequired(ResultReadFunction<String, T> function, String paramName)
            throws SQLException {
        // Unlike read, this tries only the upper-case name, with no lower-case retry, before the
        // null check.
        T o = function.apply(paramName.toUpperCase());
        checkRequiredResult(paramName, o);
        return o;
    }

    private static void checkRequiredResult(String paramName, Object val) {
        if (val == null) {
            throw new IllegalArgumentException("[" + paramName + "] is null in ResultSet");
        }
    }

    @Nullable
    public static BigDecimal readBigDecimal(ResultSet rs, String paramName) throws SQLException {
        return read(rs::getBigDecimal, paramName);
    }

    public static BigDecimal readRequiredBigDecimal(ResultSet rs, String paramName) throws SQLException {
        return readRequired(rs::getBigDecimal, paramName);
    }

    @FunctionalInterface
    public interface ResultReadFunction<T, R> {
        R apply(T t) throws SQLException;
    }
}
