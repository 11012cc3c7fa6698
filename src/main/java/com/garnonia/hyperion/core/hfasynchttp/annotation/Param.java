package com.garnonia.hyperion.core.hfasynchttp.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Parameter is separated from the url, splice on url, for example: url?param1&param2...
 * -G/--get: append data to url.
 * Allow flags:{@code String}
 * <code>
 * {@literal @}GET("http://localhost/")
 * void createNewToken(@Param(value = "name") String name, HttpCallback<User>
 * callback);
 * </code>
 */
@Documented
@Retention(value = RetentionPolicy.RUNTIME)
@Target({ElementType.PARAMETER})
public @interface Param {
    // Query parameter name; required.
    String value();

    // Defaults to false; each parameter sets its own flag, independent of Params.
    boolean encoded() default false;
}
