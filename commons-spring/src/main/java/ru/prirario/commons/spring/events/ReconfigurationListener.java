/*
 * Runtime-visible marker for methods or types. A trailing * in names matches by prefix, and the
 * default matches all.
 */
package ru.prirario.commons.spring.events;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.TYPE})
public @interface ReconfigurationListener {
    String[] names() default "*";
}
