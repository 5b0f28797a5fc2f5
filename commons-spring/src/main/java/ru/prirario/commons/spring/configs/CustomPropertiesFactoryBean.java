package ru.prirario.commons.spring.configs;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.sql.DataSource;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.Nullable;
import org.springframework.beans.factory.config.PropertiesFactoryBean;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.EncodedResource;
import org.springframework.core.io.support.PropertiesLoaderUtils;
import org.springframework.util.CollectionUtils;

import ru.prirario.commons.util.TrimPropertiesUtils;

/**
 * Custom implementation of {@link PropertiesFactoryBean}.<br/>
 * Adapted to support properties loading in according to the following priorities: default + database + external.
 * <br/>
 * It also supports trim of property values.
 */
public class CustomPropertiesFactoryBean extends PropertiesFactoryBean {

    /**
     * Значения свойств по трём источникам, согласно структуре CSV:
     * - default
     * - database
     * - external
     */
    private final Map<String, CompositeProperty> configurableProperties = new HashMap<>();

    private Resource[] defaultLocations;
    /**
     * These sets arrive ready-made. The data source is used only for masking flags and the current
     * database values.
     */
    private Properties[] databaseProperties;
    private Resource[] externalLocations;
    private DataSource dataSource;
    private String visibilitySqlQuery;
    private Set<Pattern> maskedNamesRegExps;

    /**
     * Create a new CustomPropertiesFactoryBean.
     */
    public CustomPropertiesFactoryBean() {
    }

    /**
     * Create a new CustomPropertiesFactoryBean.
     */
    public CustomPropertiesFactoryBean(Set<String> maskedNames) {
        if (maskedNames != null) {
            // Each name is compiled as a regex and must match the whole property name. Without
            // this constructor no pattern masking applies.
            maskedNamesRegExps = maskedNames.stream().map(s -> Pattern.compile(s))
                    .collect(Collectors.toSet());
        }
    }


    /**
     * Return a Properties instance merged from default, database and external properties.
     */
    protected Properties createProperties() {
        Properties result = new Properties();
        // Cleared so a repeated call does not keep values from a previous load.
        configurableProperties.clear();
        // Order sets priority: each merge overwrites existing keys, so external beats database,
        // which beats default.
        loadDefaultProperties(result);
        loadDatabaseProperties(result);
        loadExternalProperties(result);
        // Queried on every call. If it fails or is not configured, only pattern matches are
        // masked.
        Set<String> maskedPropertiesNames = getMaskedSettingNames();
        // Kept to names actually loaded that are either listed by the query or match a pattern.
        maskedPropertiesNames = calculateCertainlyMaskedNames(maskedPropertiesNames, result.keySet());
        PropertyPrinter.printPropertiesAsCsv(configurableProperties, maskedPropertiesNames);

        return result;
    }

    public void printActive() {
        Set<String> maskedPropertiesNames = getMaskedSettingNames();
        // Relies on names from the last createProperties. Before the first call only the header is
        // printed.
        maskedPropertiesNames = calculateCertainlyMaskedNames(maskedPropertiesNames, configurableProperties.keySet());
        PropertyPrinter.printActivePropertiesAsCsv(configurableProperties, maskedPropertiesNames, getActualDatabaseProperties());
    }

    private Set<String> calculateCertainlyMaskedNames(Set<String> maskedPropertiesNames, Set<?> names) {
        // Property keys must be Strings; any other key type fails the cast.
        return names.stream().filter(o ->
                maskedPropertiesNames.contains(o) ||
                        checkRegExpName((String)o)
        ).map(Object::toString).collect(Collectors.toSet());
    }

    private boolean checkRegExpName(String val) {
        if (maskedNamesRegExps == null) {
            return false;
        }
        return maskedNamesRegExps.stream()
                .filter(p -> p.matcher(val).matches())
                .findAny().isPresent();
    }

    /**
     * Load properties into the given instance. Locations that cannot be read are logged and skipped.
     *
     * @param props     the Properties instance to load into
     * @param locations property locations array.
     */
    private void loadProperties(Properties props, Resource[] locations) {
        // Null locations load nothing. An unreadable location is logged and skipped, so loading
        // goes on. A later location overwrites the same key from an earlier one.
        if (locations != null) {
            for (Resource location : locations) {
                if (logger.isInfoEnabled()) {
                    logger.info("Loading properties file from " + location);
                }
                try {
                    // A null encoding leaves the character set to the PropertiesLoaderUtils
                    // default.
                    PropertiesLoaderUtils.fillProperties(
                            props, new EncodedResource(location, (String) null));
                } catch (IOException ex) {
                    if (logger.isWarnEnabled()) {
                        logger.warn("Could not load properties from " + location + ": " + ex.getMessage());
                    }
                }
            }
        }
    }

    private Set<String> getMaskedSettingNames() {
        // Without both a query and a data source no names come from the database.
        if (StringUtils.isBlank(visibilitySqlQuery) || dataSource == null) {
            logger.warn("Query or dataSource for retrieving properties visibility flags not set up" +
                    ", secure system settings won`t be masked!");
            return Collections.emptySet();
        }
        Connection conn = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        try {
            conn = dataSource.getConnection();
            pstmt = conn.prepareStatement(visibilitySqlQuery);
            rs = pstmt.executeQuery();

            Set<String> maskedProperties = new HashSet<>();
            while (rs.next()) {
                // Only the first column of the configured query is read, as the setting name.
                String name = rs.getString(1);
                maskedProperties.add(name);
            }
            return maskedProperties;
        } catch (SQLException ex) {
            logger.error("Loading properties visibility flags failed!", ex);
            return Collections.emptySet();
        } finally {
            ConfigUtils.close(conn, pstmt, rs, logger);
        }
    }

    private Map<String, String> getActualDatabaseProperties() {
        if (dataSource == null) {
            logger.warn("DataSource for retrieving actual database properties not set up");
            return Collections.emptyMap();
        }
        Connection conn = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        try {
            conn = dataSource.getConnection();
            // Only VISIBLE rows are read, so other settings appear as absent in the active print.
            // Rows come back sorted by name and the LinkedHashMap keeps that order.
            pstmt = conn.prepareStatement("SELECT name, value FROM system_settings WHERE visibility = 'VISIBLE'" +
                    " ORDER BY name ASC");
            rs = pstmt.executeQuery();

            Map<String, String> actualDatabaseProperties = new LinkedHashMap<>();
            while (rs.next()) {
                String name = rs.getString("NAME");
                String value = rs.getString("VALUE");

                actualDatabaseProperties.put(name, value);
            }

            return actualDatabaseProperties;
        } catch (SQLException ex) {
            // Any SQL failure yields an empty map instead of breaking the print.
            logger.error("Loading properties failed!", ex);
            return Collections.emptyMap();
        } finally {
            ConfigUtils.close(conn, pstmt, rs, logger);
        }
    }

    /**
     * Setting SQL for retrieving properties visibility flags.
     */
    public void setVisibilitySqlQuery(String visibilitySqlQuery) {
        this.visibilitySqlQuery = visibilitySqlQuery;
    }

    /**
     * The Datasource for future usage
     */
    public void setDataSource(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    public void setDefaultLocations(Resource[] defaultLocations) {
        this.defaultLocations = defaultLocations;
    }

    public void setDatabaseProperties(Properties[] databaseProperties) {
        this.databaseProperties = databaseProperties;
    }

    public void setExternalLocations(Resource[] externalLocations) {
        this.externalLocations = externalLocations;
    }

    /**
     * Not supported
     */
    @Override
    public void setProperties(Properties properties) {
        // Plain properties and locations are refused so that values enter only through the three
        // source setters with their fixed priority.
        throw new UnsupportedOperationException();
    }

    /**
     * Not supported
     */
    @Override
    public void setPropertiesArray(Properties... propertiesArray) {
        throw new UnsupportedOperationException();
    }

    /**
     * Not supported
     */
    @Override
    public void setLocation(Resource location) {
        throw new UnsupportedOperationException();
    }

    /**
     * Not supported
     */
    @Override
    public void setLocations(Resource... locations) {
        throw new UnsupportedOperationException();
    }

    /**
     * Not supported
     */
    @Override
    public void setLocalOverride(boolean localOverride) {
        // Refused because priority is fixed by load order, not by a local override flag.
        throw new UnsupportedOperationException();
    }

    private void trimProperties(Properties result) {
        try {
            // The trim switch is read from the same set being trimmed, so each source decides for
            // itself. A failure is logged and loading continues.
            if (TrimPropertiesUtils.trimEnabled(result::getProperty)) {
                result.replaceAll(
                        (k,v) -> TrimPropertiesUtils.trimProperty(v)
                );
            }
        } catch (IllegalArgumentException e) {
            logger.error("Got an exception while trimming properties", e);
        }
    }

    /**
     * Loads properties from the default locations, merges them into the result
     * and registers them as configurable properties with default values.
     *
     * @param result Properties to load into
     */
    private void loadDefaultProperties(Properties result) {
        Properties defaultProperties = new Properties();
        loadProperties(defaultProperties, defaultLocations);
        // Trimmed before merging so the result and the printed table hold the same values.
        trimProperties(defaultProperties);
        CollectionUtils.mergePropertiesIntoMap(defaultProperties, result);
        addConfigurableProperties(defaultProperties, PropertyType.DEFAULT);
    }

    /**
     * Merges the database properties into the result
     * and registers them as configurable properties with database values.
     *
     * @param result Properties to load into
     */
    private void loadDatabaseProperties(Properties result) {
        if (databaseProperties != null) {
            logger.info("Loading properties from [database]");
            for (Properties dbProp : databaseProperties) {
                // Trims the supplied Properties in place, changing the caller's object.
                trimProperties(dbProp);
                CollectionUtils.mergePropertiesIntoMap(dbProp, result);
                addConfigurableProperties(dbProp, PropertyType.DATABASE);
            }
        }
    }

    /**
     * Loads properties from the external locations, merges them into the result
     * and registers them as configurable properties with external values.
     *
     * @param result Properties to load into
     */
    private void loadExternalProperties(Properties result) {
        Properties externalProperties = new Properties();
        loadProperties(externalProperties, externalLocations);
        trimProperties(externalProperties);
        CollectionUtils.mergePropertiesIntoMap(externalProperties, result);
        addConfigurableProperties(externalProperties, PropertyType.EXTERNAL);
    }

    /**
     * Populates map with given configurable properties, storing values according to property type
     *
     * @param props Properties config properties
     * @param type  PropertyType type of property
     */
    private void addConfigurableProperties(Properties props, PropertyType type) {
        for (String key : props.stringPropertyNames()) {
            String value = props.getProperty(key);
            CompositeProperty property = new CompositeProperty(key).withValue(value, type);
            // The first source creates the entry. Later sources are folded in through override,
            // keeping one entry per key.
            configurableProperties.compute(key, (k, v) -> v != null ? v.override(property) : property);
        }
    }

    /**
     * Retrieves external property.
     *
     * @param propertyName String the property key
     * @return String the external property value
     */
    @Nullable
    public String getExternalProperty(String propertyName) {
        // Null for names not seen by the last createProperties.
        CompositeProperty property = configurableProperties.get(propertyName);
        return property != null ? property.getExternalValue() : null;
    }

    /**
     * Retrieves default property, initial state of property.
     *
     * @param propertyName String the property key
     * @return String the default property value
     */
    @Nullable
    public String getDefaultProperty(String propertyName) {
        CompositeProperty property = configurableProperties.get(propertyName);
        return property != null ? property.getDefaultValue() : null;
    }

    /**
     * Retrieves database property.
     *
     * @param propertyName String the property key
     * @return String the database property value
     */
    @Nullable
    public String getDatabaseProperty(String propertyName) {
        CompositeProperty property = configurableProperties.get(propertyName);
        return property != null ? property.getDatabaseValue() : null;
    }

}
