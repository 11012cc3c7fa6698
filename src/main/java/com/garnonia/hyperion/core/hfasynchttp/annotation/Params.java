package com.garnonia.hyperion.core.hfasynchttp.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * More split parameters follow the url.
 * <p/>
 * Allowed parameter types: {@code Map<String, String>}
 * <p>
 * <p><code>
 * &#064;GET("http://localhost/")<br />
 * void method(@Params Map<String,String> params, Callback cb);
 * </code></p>
 */
@Documented
@Retention(value = RetentionPolicy.RUNTIME)
@Target({ElementType.PARAMETER})
public @interface Params {
    // No name, unlike Param, because this one parameter carries many query pairs. Encoding is off
    // unless set to true.
    boolean encoded() default false;
}
