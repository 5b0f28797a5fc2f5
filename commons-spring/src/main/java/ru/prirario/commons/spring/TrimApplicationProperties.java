/*
 * Trims property values in place inside Spring Boot application-config property sources, keeping
 * each value's origin; other sources, and sources without trimming enabled, are left alone.
 */
package ru.prirario.commons.spring;

import java.util.Map;

import org.springframework.boot.origin.OriginTrackedValue;
import org.springframework.core.env.MutablePropertySources;
import org.springframework.core.env.PropertySource;

import ru.prirario.commons.util.TrimPropertiesUtils;

public class TrimApplicationProperties {

    public static void trimAll(MutablePropertySources propertySources) {
        for (PropertySource<?> source : propertySources) {
            if (!source.getName().startsWith("applicationConfig:"))
                continue;
            // The enable check reads this source's own properties, so trimming is decided for each
            // source separately.
            if (!TrimPropertiesUtils.trimEnabled(source::getProperty))
                continue;
            // Assumes the backing map holds OriginTrackedValue entries and can be changed;
            // replaceAll rewrites it directly.
            Map<String, OriginTrackedValue> sourceMap = (Map<String, OriginTrackedValue>) source.getSource();
            sourceMap.replaceAll(
                    (k,v) -> OriginTrackedValue.of(
                            TrimPropertiesUtils.trimProperty(v.getValue()),
                            v.getOrigin()
                    )
            );
        }
    }
}
