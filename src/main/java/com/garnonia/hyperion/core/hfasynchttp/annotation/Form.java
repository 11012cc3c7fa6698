package com.garnonia.hyperion.core.hfasynchttp.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * One form parameter in post request form
 * <code>
 * {@literal @}POST("http://localhost/")
 * void createNewToken(@Form(value = "name") String name,
 * HttpCallback<User> callback);
 * </code>
 */
@Documented
@Retention(value = RetentionPolicy.RUNTIME)
@Target({ElementType.PARAMETER})
public @interface Form {
    // Name of the form field; it has no default, so every use must give it.
    String value();

    // Off unless set to true on this parameter.
    boolean encoded() default false;
}
