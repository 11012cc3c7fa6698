package com.garnonia.hyperion.core.hfasynchttp.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * HTTP headers.
 *
 * <code>
 * {@literal @}POST("user/register")
 * void createNewUser(@Headers HttpHeader header, @Body User user,
 * HttpCallback<User> callback);
 * </code>
 */
@Documented
@Retention(value = RetentionPolicy.RUNTIME)
@Target({ElementType.PARAMETER})
public @interface Headers {
}
