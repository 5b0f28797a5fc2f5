/*
 * Source-retained marker annotation for types and annotation types that holds a list of names as
 * strings; the compiler discards it, so reflection never sees it.
 */
package ru.prirario.commons;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.TYPE, ElementType.ANNOTATION_TYPE})
@Retention(RetentionPolicy.SOURCE)
@Documented
public @interface EnvironmentVariables {

    String[] value();
}
