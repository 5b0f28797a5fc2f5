/*
 * Mutable holder for one property's name plus its value from each of three sources: default,
 * database and external. The fluent with-methods fill the values and return this. override merges
 * another holder's non-null values for the same name into this one.
 */
package ru.prirario.commons.spring.configs;

public class CompositeProperty {
    private String name;
    private String defaultValue;
    private String databaseValue;
    private String externalValue;

    public CompositeProperty(String name) {
        this.name = name;
    }


    public CompositeProperty withValue(String value, PropertyType type) {
        switch (type) {
            case DEFAULT:
                return withDefaultValue(value);
            case DATABASE:
                return withDatabaseValue(value);
            case EXTERNAL:
                return withExternalValue(value);
            // Any type without a case leaves the holder unchanged.
            default:
                return this;
        }
    }

    public CompositeProperty withDefaultValue(String value) {
        this.defaultValue = value;
        return this;
    }

    public CompositeProperty withDatabaseValue(String value) {
        this.databaseValue = value;
        return this;
    }

    public CompositeProperty withExternalValue(String value) {
        this.externalValue = value;
        return this;
    }

    public String getName() {
        return name;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public String getDatabaseValue() {
        return databaseValue;
    }

    public String getExternalValue() {
        return externalValue;
    }

    /**
     * Copies only the argument's non-null values, so a null never clears a value. For example,
     * {default "a"} overridden by {database "b"} becomes {default "a", database "b"}. A holder
     * with a different name changes nothing, and this.name must be non-null.
     */
    public CompositeProperty override(CompositeProperty overrideProperty) {
        if (this.name.equals(overrideProperty.getName())) {
            if (overrideProperty.getDefaultValue() != null) {
                this.defaultValue = overrideProperty.getDefaultValue();
            }
            if (overrideProperty.getDatabaseValue() != null) {
                this.databaseValue = overrideProperty.getDatabaseValue();
            }
            if (overrideProperty.getExternalValue() != null) {
                this.externalValue = overrideProperty.getExternalValue();
            }
        }
        return this;
    }

    @Override
    public String toString() {
        return "CompositeProperty{" +
                "name='" + name + '\'' +
                ", defaultValue='" + defaultValue + '\'' +
                ", databaseValue='" + databaseValue + '\'' +
                ", externalValue='" + externalValue + '\'' +
                '}';
    }
}
