package com.garnonia.hyperion.core.hfasynchttp.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Path split by '/'.
 *
 * this usually use with {@literal @}{@link Path}.
 */

@Documented
@Retention(value = RetentionPolicy.RUNTIME)
@Target({ElementType.PARAMETER})
public @interface Paths {
    // Takes no name, unlike Path; encoding is off unless set to true.
    boolean encoded() default false;
}
