/*
 * Checked exception for import failures that can carry an array of message arguments alongside its
 * message or cause. The array is copied when it is stored and copied again by getMessageArgs, so
 * neither the caller's array nor the returned array can change the stored one. Because the field
 * is transient, the arguments come back null after serialization.
 */
package com.pelsavio.ds.utils.exceptions;

public class ImportException extends Exception {

    private static final long serialVersionUID = 1L;

    private final transient Object[] messageArgs;

    public ImportException(final Throwable cause) {
        super(cause);
        this.messageArgs = null;
    }

    public ImportException(final String message) {
        super(message);
        this.messageArgs = null;
    }

    public ImportException(final String message, final Object[] args) {
    	super(message);
    	this.messageArgs = copy(args);
    }
    
    public ImportException(final Throwable cause, final Object[] args) {
        super(cause);
        this.messageArgs = copy(args);
    }

    public Object[] getMessageArgs() {
        return copy(messageArgs);
    }
    
    /**
     * Makes a shallow copy. A null input gives null, and the elements themselves are shared, not
     * cloned.
     */
    private Object[] copy(final Object[] orig) {
        Object[] copy = null;
        if (orig != null) {
        	copy = new Object[orig.length];
            for (int i = 0; i < orig.length; ++i) {
            	copy[i] = orig[i];
            }
        }
        return copy;
    }

}
