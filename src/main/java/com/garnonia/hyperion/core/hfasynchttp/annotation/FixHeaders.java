/*
 * Marks a method with a fixed array of header strings, kept at runtime so reflection can read
 * them.
 */
package com.garnonia.hyperion.core.hfasynchttp.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Retention(value = RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD})
public @interface FixHeaders {
    String[] value();
}
