package com.pelsavio.ds.platform.plugin;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Plugins must provide this annotation for anything to work at all.
 * 
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface Plugin {
    /**
     * Retained at runtime so PluginBuilder can read the versions and requires from the class.
     * requires defaults to "".
     */
    String pluginID();
    String pluginVersion();
    String minimumVersion();
    String requires() default "";
}
