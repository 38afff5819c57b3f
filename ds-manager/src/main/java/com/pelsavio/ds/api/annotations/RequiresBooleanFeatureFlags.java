/*
 * Java wraps two or more RequiresBooleanFeatureFlag annotations on one method into this container,
 * which RequiresBooleanFeatureFlag names as its Repeatable type.
 */
package com.pelsavio.ds.api.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
@SuppressWarnings("unused")
public @interface RequiresBooleanFeatureFlags
{
	RequiresBooleanFeatureFlag[] value();
}
