package com.pelsavio.ds.api.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * This annotation is used to determine if a given method requires the administrator to have all rights {@code value}.
 */

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
@SuppressWarnings("unused")
public @interface RequiresRights
{
	/**
	 * The caller needs every listed right, not just one of them.
	 */
	String[] value();
}
