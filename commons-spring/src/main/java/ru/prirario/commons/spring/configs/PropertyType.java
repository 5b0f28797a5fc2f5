/*
 * The three property sources, used to pick a value slot and to name the CSV columns.
 */
package ru.prirario.commons.spring.configs;

public enum PropertyType {
    DEFAULT,
    DATABASE,
    EXTERNAL
}
