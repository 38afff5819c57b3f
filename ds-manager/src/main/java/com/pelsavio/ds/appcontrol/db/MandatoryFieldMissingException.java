/*
 * Checked exception that carries only a message.
 */
package com.pelsavio.ds.appcontrol.db;

public class MandatoryFieldMissingException extends Exception {

    public MandatoryFieldMissingException(String message) {
        super(message);
    }
}
