package com.dranotix.commoncore.exceptions;

import com.pelsavio.ds.platform.objects.Namespace;
import com.pelsavio.ds.platform.objects.Resource;

import java.util.Locale;

/**
 * Input that breaks a rule. The message is a localizable resource, so it is given to the user in
 * his own language with getMessage(Locale); getMessage() gives it in English for logs.
 */
public class ValidationException extends Exception {
    private static final long serialVersionUID = 1L;

    private final Resource resource;

    public ValidationException(Resource resource) {
        this.resource = resource;
    }

    public ValidationException(Resource resource, Throwable cause) {
        super(cause);
        this.resource = resource;
    }

    /**
     * Carries a persistence layer validation failure, whose namespace and key name the message.
     */
    public ValidationException(com.dranotix.persistence1.exceptions.ValidationException cause) {
        this(new Resource(Namespace.getNamespace(cause.getNamespace()), cause.getMessageKey()), cause);
    }

    public Resource getResource() {
        return resource;
    }

    public String getMessage(Locale locale) {
        if (resource == null) {
            return super.getMessage();
        }
        return resource.getString(locale);
    }

    @Override
    public String getMessage() {
        if (resource == null) {
            return super.getMessage();
        }
        try {
            return resource.getString(Locale.ENGLISH);
        } catch (RuntimeException e) {
            return resource.toString();
        }
    }
}
