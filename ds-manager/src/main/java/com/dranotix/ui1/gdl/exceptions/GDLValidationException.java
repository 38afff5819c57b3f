package com.dranotix.ui1.gdl.exceptions;

/**
 * A rule's form input (GDL: the generated description of a rule's settings) that does not pass
 * its validator. Unchecked, so that editors can catch it around any save.
 */
public class GDLValidationException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final String gdlValidatorMessage;

    /**
     * @param gdlValidatorMessage the message of the validator for the user; "" when it gave none
     */
    public GDLValidationException(String gdlValidatorMessage) {
        super(gdlValidatorMessage);
        this.gdlValidatorMessage = gdlValidatorMessage == null ? "" : gdlValidatorMessage;
    }

    public GDLValidationException(String gdlValidatorMessage, Throwable cause) {
        super(gdlValidatorMessage, cause);
        this.gdlValidatorMessage = gdlValidatorMessage == null ? "" : gdlValidatorMessage;
    }

    /** The validator's message, never null. */
    public String getGDLValidatorMessage() {
        return gdlValidatorMessage;
    }
}
