package com.garnonia.hyperion.core.hfasynchttp.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Path is separated from the url by the '/'
 * Allowed parameter types:
 * <p/>
 * {@code string value}
 * <p/>
 * <code>
 * {@literal @}GET("http://localhost/{test}")
 * void createNewToken(@Path(value = "test") String name,
 * HttpCallback<User> callback);
 * </code>
 */
@Documented
@Retention(value = RetentionPolicy.RUNTIME)
@Target({ElementType.PARAMETER})
public @interface Path {
    // Name of the placeholder in braces in the method's URL, e.g. "test" for {test}.
    String value();

    // Defaults to false.
    boolean encoded() default false;
}
