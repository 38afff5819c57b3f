package com.pelsavio.ds.connector.common.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a method as a connector property accessor, e.g.,
 * @ConnectorProperty
 * public void setInstanceID(String instanceID) {
 * ...
 * }
 * 
 * A getter can be marked as a domain specific ID, e.g.,
 * @ConnectorProperty(domainSpecificID = true)
 * public String getInstanceID() {
 * ...
 * }
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface ConnectorProperty {
    /**
     * to indicate domain specific ID, not ID specified internally
     * 
     * @return true if it is a domain specific ID, otherwise false
     */
    boolean domainSpecificID() default false;
}
