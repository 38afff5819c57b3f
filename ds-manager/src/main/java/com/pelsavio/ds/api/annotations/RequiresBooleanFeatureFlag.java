package com.pelsavio.ds.api.annotations;

import com.pelsavio.manager.core.featureflags.DsmFeatureFlags;

import java.lang.annotation.ElementType;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Use this annotation to require a boolean feature flag to be present for a REST endpoint.
 * <p>
 * This annotation can be declared one or more times to ensure all flags are validated.
 * <p>
 * All required feature flags must be validated.
 */

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
@Repeatable(RequiresBooleanFeatureFlags.class)
@SuppressWarnings("unused")
public @interface RequiresBooleanFeatureFlag
{
	/**
	 * Names the one flag this repetition checks. Every repetition on a method must pass.
	 */
	DsmFeatureFlags flag();

	/**
	 * By default the flag must be true.
	 */
	boolean requiredValue() default true;

	/**
	 * Value to produce if a feature flag cannot be found.
	 */

	boolean defaultValue() default false;
}
