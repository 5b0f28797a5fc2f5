/*
 * Exercises the JDBC helper classes against a real database reached through the db.url, db.user
 * and db.password system properties. createTable rebuilds one table before any test runs. insert
 * adds a row and returns its generated id, so each test works only on the rows it created. The
 * tests check typed reads and null handling in SQLResultReader, and repeat detection in
 * SQLPrimaryKeys. They also cover unique and requireTransaction in JdbcTemplateUtils, and the SET
 * clause that SQLUpdateBuilder builds. The DDL and queries use PostgreSQL types and syntax.
 */
package ru.prirario.commons.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.dao.IncorrectResultSizeDataAccessException;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.jdbc.support.GeneratedKeyHolder;
import org.springframework.transaction.support.TransactionTemplate;

public class JdbcHelpersTest {

    private static DriverManagerDataSource dataSource;
    private static NamedParameterJdbcTemplate jdbc;

    @BeforeClass
    public static void createTable() {
        dataSource = new DriverManagerDataSource(System.getProperty("db.url"),
                System.getProperty("db.user"), System.getProperty("db.password"));
        jdbc = new NamedParameterJdbcTemplate(dataSource);
        // Dropping first lets every run start from the same empty table even if a previous run
        // left one behind.
        jdbc.getJdbcTemplate().execute("DROP TABLE IF EXISTS jdbc_helpers_test");
        jdbc.getJdbcTemplate().execute("CREATE TABLE jdbc_helpers_test (id bigserial PRIMARY KEY, name varchar(50),"
                + " cnt integer, small smallint, flag boolean, created timestamp, unit varchar(20), amount numeric(10,2))");
    }

    private long insert(MapSqlParameterSource params) {
        GeneratedKeyHolder keyHolder = new GeneratedKeyHolder();
        // Passing {"id"} asks the driver to return only the id column as the generated key, so the
        // key holder has the single value getLongKey reads.
        jdbc.update("INSERT INTO jdbc_helpers_test (name, cnt, small, flag, created, unit, amount)"
                + " VALUES (:name, :cnt, :small, :flag, :created, :unit, :amount)", params, keyHolder, new String[]{"id"});
        return JdbcTemplateUtils.getLongKey(keyHolder, "id");
    }

    @Test
    public void readsTypedValuesAndNulls() {
        // A fixed instant makes the round-trip comparison exact.
        Date created = new Date(1_700_000_000_000L);
        long id = insert(new MapSqlParameterSource("name", "card").addValue("cnt", 7).addValue("small", 3)
                .addValue("flag", true).addValue("created", created).addValue("unit", "SECONDS")
                .addValue("amount", new BigDecimal("12.50")));
        long emptyId = insert(new MapSqlParameterSource("name", null).addValue("cnt", null).addValue("small", null)
                .addValue("flag", null).addValue("created", null).addValue("unit", null).addValue("amount", null));
        // bigserial hands out increasing ids, so the all-null row inserted second gets the larger
        // one.
        assertTrue(emptyId > id);

        // The callback runs once per row, and the id filter yields exactly one row.
        jdbc.query("SELECT * FROM jdbc_helpers_test WHERE id = :id", new MapSqlParameterSource("id", id), (ResultSet rs) -> {
            assertEquals("card", SQLResultReader.readRequiredString(rs, "name"));
            assertEquals(7, SQLResultReader.readRequiredInteger(rs, "cnt"));
            assertEquals(Long.valueOf(7), SQLResultReader.readLong(rs, "cnt"));
            // The smallint column is read as a byte; 3 fits that range.
            assertEquals(3, SQLResultReader.readRequiredByte(rs, "small"));
            assertTrue(SQLResultReader.readRequiredBoolean(rs, "flag"));
            Date read = SQLResultReader.readRequiredDate(rs, "created");
            // The reader must return exactly java.util.Date, not a JDBC subclass.
            assertSame(Date.class, read.getClass());
            assertEquals(created, read);
            assertEquals(TimeUnit.SECONDS, SQLResultReader.readEnum(rs, "unit", TimeUnit.class));
            // BigDecimal equality includes scale, so this holds only if numeric(10,2) comes back
            // with two decimals, as in 12.50.
            assertEquals(new BigDecimal("12.50"), SQLResultReader.readRequiredBigDecimal(rs, "amount"));
            assertEquals(id, SQLResultReader.readRequiredLong(rs, "id"));
        });
        // In the row where every column is null, nullable readers return null and required readers
        // throw IllegalArgumentException.
        jdbc.query("SELECT * FROM jdbc_helpers_test WHERE id = :id", new MapSqlParameterSource("id", emptyId), (ResultSet rs) -> {
            assertNull(SQLResultReader.readString(rs, "name"));
            assertNull(SQLResultReader.readInteger(rs, "cnt"));
            assertNull(SQLResultReader.readByte(rs, "small"));
            assertNull(SQLResultReader.readDate(rs, "created"));
            assertNull(SQLResultReader.readEnum(rs, "unit", TimeUnit.class));
            assertNull(SQLResultReader.readBigDecimal(rs, "amount"));
            assertThrows(IllegalArgumentException.class, () -> SQLResultReader.readRequiredString(rs, "name"));
            assertThrows(IllegalArgumentException.class, () -> SQLResultReader.readRequiredLong(rs, "cnt"));
            assertThrows(IllegalArgumentException.class, () -> SQLResultReader.readRequiredDate(rs, "created"));
        });
    }

    @Test
    public void primaryKeysTrackChanges() {
        long id = insert(new MapSqlParameterSource("name", "pk").addValue("cnt", 1).addValue("small", 1)
                .addValue("flag", false).addValue("created", null).addValue("unit", null).addValue("amount", null));
        SQLPrimaryKeys keys = new SQLPrimaryKeys();
        // UNION ALL returns the same id twice, so addPK must report the first row as new (true)
        // and the second as already seen (false).
        jdbc.query("SELECT id FROM jdbc_helpers_test WHERE id = :id UNION ALL SELECT id FROM jdbc_helpers_test WHERE id = :id",
                new MapSqlParameterSource("id", id), (ResultSet rs) -> {
                    boolean first = rs.getRow() == 1;
                    assertEquals(first, keys.addPK(rs, "id"));
                });
        // get returns the recorded value as a Number; longValue avoids depending on its exact
        // boxed type.
        assertEquals(id, ((Number) keys.get("id")).longValue());
    }

    @Test
    public void uniqueAndRequireTransaction() {
        // unique yields null for no rows and the element for one row, and it throws for two.
        assertNull(JdbcTemplateUtils.unique(Collections.emptyList()));
        assertEquals("a", JdbcTemplateUtils.unique(Collections.singletonList("a")));
        assertThrows(IncorrectResultSizeDataAccessException.class, () -> JdbcTemplateUtils.unique(Arrays.asList("a", "b")));

        // requireTransaction throws outside a transaction, and the same call passes inside the
        // TransactionTemplate callback.
        assertThrows(IllegalStateException.class, JdbcTemplateUtils::requireTransaction);
        new TransactionTemplate(new DataSourceTransactionManager(dataSource)).execute(status -> {
            JdbcTemplateUtils.requireTransaction();
            return null;
        });
    }

    @Test
    public void updateBuilderSkipsNullValues() {
        long id = insert(new MapSqlParameterSource("name", "old").addValue("cnt", 5).addValue("small", 1)
                .addValue("flag", false).addValue("created", null).addValue("unit", "DAYS").addValue("amount", null));
        // With withExcludedNullValues, both the null cnt and the blank " " unit are left out, so
        // only name reaches the SET clause.
        SQLUpdateBuilder builder = new SQLUpdateBuilder()
                .withColumn("name", "new")
                .withColumn("cnt", null)
                .withColumn("unit", " ")
                .withExcludedNullValues();
        assertEquals("name = :name", builder.buildUpdateSet());
        int updated = jdbc.update("UPDATE jdbc_helpers_test SET " + builder.buildUpdateSet() + " WHERE id = :id",
                builder.buildMapParameters().addValue("id", id));
        assertEquals(1, updated);
        jdbc.query("SELECT * FROM jdbc_helpers_test WHERE id = :id", new MapSqlParameterSource("id", id), (ResultSet rs) -> {
            assertEquals("new", SQLResultReader.readString(rs, "name"));
            // The columns left out of the SET clause keep their inserted values, 5 and DAYS.
            assertEquals(Integer.valueOf(5), SQLResultReader.readInteger(rs, "cnt"));
            assertEquals("DAYS", SQLResultReader.readString(rs, "unit"));
        });
        // Without withExcludedNullValues, a null column still appears in the parameters.
        assertFalse(new SQLUpdateBuilder().withColumn("cnt", null).buildMapParameters().getValues().isEmpty());
    }
}
