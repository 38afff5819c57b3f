package com.dranotix.commoncore.exceptions;

/**
 * Input from a user that names something that does not exist or cannot be used.
 */
public class UserInputException extends Exception {
    private static final long serialVersionUID = 1L;

    public UserInputException(String message) {
        super(message);
    }
}
