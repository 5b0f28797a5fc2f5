/*
 * Reads configuration properties from a database table, where a row can name a crypto service in
 * an extra encoder column. getProperty builds its own query from the stored table and column names
 * and passes each row's value through decodeIfNeeded, which Base64-decodes and decrypts it. The
 * parent's list-delimiter setting then decides whether values are split. The crypto services
 * provider must be set through its setter before any encoded row is read.
 */
package ru.prirario.commons.spring.configs;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;
import java.util.List;

import javax.sql.DataSource;

import org.apache.commons.configuration.DatabaseConfiguration;
import org.apache.commons.configuration.PropertyConverter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Configurable;

import ru.prirario.commons.encrypt.CryptoService;
import ru.prirario.commons.encrypt.EncryptingException;
import ru.prirario.commons.encrypt.ICryptoServicesProvider;

@Configurable
public class EncodableDatabaseConfiguration extends DatabaseConfiguration {
    private static final Logger logger = LoggerFactory.getLogger(EncodableDatabaseConfiguration.class);

    private ICryptoServicesProvider cryptoServices;

    /**
     * getProperty builds its SQL from these copies of the constructor arguments.
     */
    protected String table;
    protected String nameColumn;
    protected String keyColumn;
    protected String valueColumn;
    protected String encoderColumn;
    protected String name;

    public EncodableDatabaseConfiguration(DataSource datasource, String table, String nameColumn, String keyColumn, String valueColumn, String encoderColumn, String name) {
        super(datasource, table, nameColumn, keyColumn, valueColumn, name);
        this.table = table;
        this.nameColumn = nameColumn;
        this.keyColumn = keyColumn;
        this.valueColumn = valueColumn;
        this.encoderColumn = encoderColumn;
        this.name = name;
    }

    public EncodableDatabaseConfiguration(DataSource datasource, String table, String nameColumn, String keyColumn, String valueColumn, String encoderColumn, String name, boolean commits) {
        super(datasource, table, nameColumn, keyColumn, valueColumn, name, commits);
        this.table = table;
        this.nameColumn = nameColumn;
        this.keyColumn = keyColumn;
        this.valueColumn = valueColumn;
        this.encoderColumn = encoderColumn;
        this.name = name;
    }

    /**
     * Without a name column and name, both stay null, so getProperty filters by key only.
     */
    public EncodableDatabaseConfiguration(DataSource datasource, String table, String keyColumn, String valueColumn, String encoderColumn) {
        super(datasource, table, keyColumn, valueColumn);
        this.table = table;
        this.keyColumn = keyColumn;
        this.valueColumn = valueColumn;
        this.encoderColumn = encoderColumn;
    }

    public EncodableDatabaseConfiguration(DataSource datasource, String table, String keyColumn, String valueColumn, String encoderColumn, boolean commits) {
        super(datasource, table, keyColumn, valueColumn, commits);
        this.table = table;
        this.keyColumn = keyColumn;
        this.valueColumn = valueColumn;
        this.encoderColumn = encoderColumn;
    }

    @SuppressWarnings("all")
    public Object getProperty(String key) {
        Object result = null;
        // Table and column names go into the SQL text as given; only the key and the configuration
        // name are bound as parameters, key first and name second.
        StringBuilder query = new StringBuilder("SELECT * FROM ");
        query.append(table).append(" WHERE ");
        query.append(keyColumn).append("=?");

        if (nameColumn != null) {
            query.append(" AND " + nameColumn + "=?");
        }

        Connection conn = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        try {
            conn = getConnection();
            pstmt = conn.prepareStatement(query.toString());
            pstmt.setString(1, key);
            if (nameColumn != null) {
                pstmt.setString(2, this.name);
            }

            rs = pstmt.executeQuery();
            List<Object> results = new ArrayList<>();
            while (rs.next()) {
                Object value = rs.getObject(valueColumn);
                // Decoding runs per row before splitting, so a decrypted value that contains
                // delimiters is split as well.
                value = decodeIfNeeded(value, rs);
                if (isDelimiterParsingDisabled()) {
                    results.add(value);
                } else {
                    // With the delimiter ',', a row value "x,y" adds two entries, "x" and "y".
                    Iterator<?> it = PropertyConverter.toIterator(value, getListDelimiter());
                    while (it.hasNext()) {
                        results.add(it.next());
                    }
                }
            }

            // transform results
            if (!results.isEmpty()) {
                // No rows give null, one entry gives that object, and several give the list. For
                // example, rows "a" and "b,c" with ',' give [a, b, c].
                result = results.size() > 1 ? results : results.get(0);
            }
        } catch (SQLException e) {
            // SQL failures are reported to error listeners and the method returns null; the
            // connection, statement and result set are closed in every case.
            fireError(EVENT_READ_PROPERTY, key, null, e);
        } finally {
            ConfigUtils.close(conn, pstmt, rs, getLogger());
        }
        return result;
    }

    private Object decodeIfNeeded(Object value, ResultSet rs) throws SQLException {
        if (value != null && encoderColumn != null) {
            try {
                // findColumn throws if the result set lacks the column; that case is treated as
                // not encoded, and the raw value is returned.
                rs.findColumn(encoderColumn);
            } catch (SQLException e) {   //in case there is no such column
                logger.error("Cannot find configured column with name {} in table {}", encoderColumn, table);
                logger.error(e.getMessage());
                return value;
            }

            String encoderName = rs.getString(encoderColumn);
            if (encoderName == null) {
                return value;
            }

            // cryptoServices must be set by now. A null encoder cell or an unknown service name
            // keeps the raw value.
            CryptoService decoder = cryptoServices.get(encoderName);
            if (decoder == null) {
                logger.warn("No encoder found for name: {}" , encoderName);
                return value;
            }

            try {
                // The decrypted bytes become text in the platform default charset. A decryption
                // failure is logged and the raw value is returned. Invalid Base64 throws
                // IllegalArgumentException, which is not caught here and propagates out of
                // getProperty.
                return new String(decoder.decrypt(Base64.getDecoder().decode(value.toString())));
            } catch (EncryptingException e) {
                logger.error("Failed to decode value: " + value, e);
            }
        }

        return value;
    }

    public void init() {
        logger.info("initting...");
    }

    public ICryptoServicesProvider getCryptoServices() {
        return cryptoServices;
    }

    public void setCryptoServices(ICryptoServicesProvider cryptoServices) {
        this.cryptoServices = cryptoServices;
    }

}
