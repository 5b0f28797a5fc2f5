/*
 * Starts a minimal non-web Spring Boot application from a named config file, applies
 * TrimApplicationProperties.trimAll to its property sources and reads "padded". The test expects
 * the surrounding spaces to be removed when trim-on is loaded and kept for trim-off, so the
 * outcome depends on what the loaded config contains.
 */
package ru.prirario.commons.spring;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.WebApplicationType;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Configuration;

public class TrimApplicationPropertiesTest {

    @Test
    public void trimsApplicationConfigWhenFlagIsOn() {
        assertEquals("value", paddedValue("trim-on"));
    }

    @Test
    public void keepsValuesWhenFlagIsOff() {
        assertEquals("value   ", paddedValue("trim-off"));
    }

    private static String paddedValue(String configName) {
        SpringApplication application = new SpringApplication(EmptyConfiguration.class);
        application.setWebApplicationType(WebApplicationType.NONE);
        // spring.config.name picks which config file Boot loads; try-with-resources closes the
        // context once the value is read.
        try (ConfigurableApplicationContext context = application.run("--spring.config.name=" + configName)) {
            TrimApplicationProperties.trimAll(context.getEnvironment().getPropertySources());
            return context.getEnvironment().getProperty("padded");
        }
    }

    @Configuration
    static class EmptyConfiguration {
    }
}
