/*
 * Runtime-retained class-level annotation with one required string; IHostGroupAPI uses it to name
 * a path.
 */
package com.pelsavio.ds.platform.api.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface LinkSuccessorVersion {
    String value();
}
