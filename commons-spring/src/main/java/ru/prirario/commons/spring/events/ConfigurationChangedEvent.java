/*
 * Spring application event whose source is the array of changed option names, which getParams
 * casts back to String[].
 */
package ru.prirario.commons.spring.events;

import org.springframework.context.ApplicationEvent;

public class ConfigurationChangedEvent extends ApplicationEvent {

    private ConfigurationChangedEvent(Object source) {
        super(source);
    }

    public ConfigurationChangedEvent(String... changedOptionsNames) {
        super(changedOptionsNames);
    }

    public String[] getParams() {
        return (String[]) getSource();
    }
}
