package com.pelsavio.ds.api.annotations;

import com.pelsavio.manager.core.featureflags.DsmFeatureFlags;

import java.lang.annotation.ElementType;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Use this annotation to require a feature flag to be present for a REST endpoint.
 * <p>
 * This annotation can be declared one or more times to ensure multiple integer flags are validated.
 * <p>
 * Unlike the boolean feature flags the default value is set to -1 instead of false.
 * <p>
 * All required feature flags must be validated.
 */

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
@Repeatable(RequiresIntFeatureFlags.class)
@SuppressWarnings("unused")
public @interface RequiresIntFeatureFlag
{
	/**
	 * Names the one flag this repetition checks. Repeat the annotation for more flags; all must
	 * pass.
	 */
	DsmFeatureFlags flag();

	/**
	 * Has no default, so every use must state the integer to match. A missing flag reads as
	 * defaultValue, so a requiredValue of -1 passes when the flag is absent.
	 */
	int requiredValue();

	/**
	 * Value to produce if a feature flag cannot be found.
	 */

	int defaultValue() default -1;
}
