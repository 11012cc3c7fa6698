package com.garnonia.hyperion.core.hfasynchttp.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * More HTTP x-www-form-urlencoded field n HTTP request body, only use for post request.
 * Allowed parameter types:
 * {@code Map<String, String>} or second parameter must be a {@code String}.
 */
@Documented
@Retention(value = RetentionPolicy.RUNTIME)
@Target({ElementType.PARAMETER})
public @interface Forms {
    // Takes no field name, unlike Form, because one parameter supplies several fields; encoding is
    // off unless set to true.
    boolean encoded() default false;
}
