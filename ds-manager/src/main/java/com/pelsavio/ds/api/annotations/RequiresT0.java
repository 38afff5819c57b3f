package com.pelsavio.ds.api.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * This annotation is used to represent API calls that only work when Deep Security is deployed in T0 mode.
 *
 * These APIs should only be exposed on T0 deployments.
 */

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
@SuppressWarnings("unused")
public @interface RequiresT0
{
}
