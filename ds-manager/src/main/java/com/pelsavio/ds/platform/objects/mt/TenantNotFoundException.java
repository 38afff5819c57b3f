package com.pelsavio.ds.platform.objects.mt;

/**
 * No tenant has the ID, GUID or name that was asked for.
 */
public class TenantNotFoundException extends Exception {
    private static final long serialVersionUID = 1L;

    public TenantNotFoundException(String message) {
        super(message);
    }
}
