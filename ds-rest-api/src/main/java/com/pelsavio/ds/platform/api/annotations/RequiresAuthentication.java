package com.pelsavio.ds.platform.api.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Indicates that a particular API requires an authenticated session.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.TYPE})
public @interface RequiresAuthentication {
    /**
     * Indicates whether the API requires authentication
     *
     * @return true if the API requires authentication.
     */
    boolean value() default true;
}
