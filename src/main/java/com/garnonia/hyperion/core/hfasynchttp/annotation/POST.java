package com.garnonia.hyperion.core.hfasynchttp.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Send a POST request method
 * <code>
 * {@literal @}POST("user/register")
 * void createNewUser(@Body() Map<String, String> params, HttpCallback<User>
 * callback);
 * <p/>
 *
 * {@literal @}POST("user/register")
 * void createNewUser(@Body User user, HttpCallback<User> callback);
 * </code>
 */
@Documented
@Retention(value = RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD})
public @interface POST {
    // Defaults to empty, so a bare POST is legal; like GET, it targets methods and is kept at run
    // time.
    String value() default "";
}
