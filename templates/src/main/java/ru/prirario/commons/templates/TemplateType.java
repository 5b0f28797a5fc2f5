/*
 * Two template format kinds, returned by ProcessableTemplate.getFormatType.
 */
package ru.prirario.commons.templates;

public enum TemplateType {

    TEXT,
    FREEMARKER
}
