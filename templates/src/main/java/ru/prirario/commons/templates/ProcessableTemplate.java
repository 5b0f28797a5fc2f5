/*
 * Read-only view of a template: id, subject, text, language, sender and format type.
 */
package ru.prirario.commons.templates;

public interface ProcessableTemplate {

    Long getId();
    String getSubject();
    TemplateType getFormatType();
    String getText();
    String getLanguage();
    String getSender();
}
