package com.dranotix.commoncore.general;

/**
 * Carries a checked exception through code that may throw only unchecked ones; callers that care
 * catch it by this type and find the original as its cause.
 */
public class ExceptionAdapter extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public ExceptionAdapter(Exception cause) {
        super(cause == null ? null : cause.getMessage(), cause);
    }
}
