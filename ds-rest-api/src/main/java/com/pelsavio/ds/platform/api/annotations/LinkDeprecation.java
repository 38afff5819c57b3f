/*
 * Runtime-retained class-level annotation with one required string value and no default, readable
 * by reflection.
 */
package com.pelsavio.ds.platform.api.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface LinkDeprecation {
    String value();
}
