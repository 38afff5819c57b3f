package com.dranotix.manager.core.command;

import com.pelsavio.ds.platform.objects.Resource;

import java.util.Locale;

/**
 * Thrown when the context running a command, or calling an API, lacks the right the action needs.
 * The plain form carries no message; callers then show their own rights text.
 */
public class AuthorizationException extends Exception {

    private static final long serialVersionUID = 1L;

    private final Resource resource;

    public AuthorizationException() {
        super();
        this.resource = null;
    }

    public AuthorizationException(Resource resource) {
        super(resource == null ? null : resource.getString(Locale.getDefault()));
        this.resource = resource;
    }

    public Resource getResource() {
        return resource;
    }

    public String getMessage(Locale locale) {
        return resource == null ? getMessage() : resource.getString(locale);
    }
}
