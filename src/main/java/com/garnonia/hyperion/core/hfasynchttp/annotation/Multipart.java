package com.garnonia.hyperion.core.hfasynchttp.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * POST request body, the file upload scenario
 * Allowed parameter types:
 * <p>{@code Map<String, File>}</p>
 * <p>{@code Map<String, Object>} {@code Map<String, ?>}</p>
 * <p>{@code File}</p>
 * <p>{@code Object}</p>
 * <code>
 * {@literal @}POST("user/update")
 * void updateUser(@Multipart Map<String, File> body, HttpCallback<User>
 * callback);
 * </code>
 */
@Documented
@Retention(value = RetentionPolicy.RUNTIME)
@Target({ElementType.PARAMETER})
public @interface Multipart {
    // Optional and empty by default. It applies to a parameter only and, per the Body note, must
    // not be combined with Body.
    String value() default "";
}
