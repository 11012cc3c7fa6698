package com.garnonia.hyperion.core.hfasynchttp.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * HTTP header
 * <code>
 * {@literal @}POST("user/register")
 * void createNewUser(@Header("accessToken") String token, @Body User user,
 * HttpCallback<User> callback);
 * </code>
 */
@Documented
@Retention(value = RetentionPolicy.RUNTIME)
@Target({ElementType.PARAMETER})
public @interface Header {
    // Header name; required, and it covers only the single parameter it annotates, unlike Headers,
    // which takes no name.
    String value();
}
