package com.garnonia.hyperion.core.hfasynchttp.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * post request body
 * Usage:
 * don't use with {@link Form} or {@literal @}{@link Multipart} on field or upload list，like below:
 * 1.pojo object
 * <code>
 * {@literal @}POST("user/register")
 * void createNewUser(@Body User object, HttpCallback<User> callback);
 * </code>
 * 2.Map object
 * <code>
 * {@literal @}POST("user/register")
 * void createNewUser(@Body() Map<String, String> params, HttpCallback<User> callback);
 * </code>
 * 3.String object
 * <code>
 * {@literal @}POST("user/register")
 * void createNewUser(@Body String text, HttpCallback<User> callback);
 * </code>
 * 4.byte[] object
 * <code>
 * {@literal @}POST("user/register")
 * void createNewUser(@Body byte[] data, HttpCallback<User> callback);
 * </code>
 */
@Documented
@Retention(value = RetentionPolicy.RUNTIME)
@Target({ElementType.PARAMETER})
public @interface Body {
    // Optional and empty by default, so a bare Body and Body() declare the same thing. Runtime
    // retention keeps it readable by reflection on the parameter.
    String value() default "";
}
