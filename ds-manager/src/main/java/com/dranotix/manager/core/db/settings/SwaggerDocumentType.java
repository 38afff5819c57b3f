package com.dranotix.manager.core.db.settings;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a setting field (or an array of them) with the API documents it is described in, as
 * "DSM_SWAGGER_DOC_TYPE:..." names.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface SwaggerDocumentType
{
    String[] value();
}
