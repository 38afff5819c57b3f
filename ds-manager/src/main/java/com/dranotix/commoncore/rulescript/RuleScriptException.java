package com.dranotix.commoncore.rulescript;

/**
 * A rule script that cannot be run: its message, and the line of the script (from 1; 0 when not
 * known) where the problem is.
 */
public class RuleScriptException extends Exception {

    private static final long serialVersionUID = 1L;

    private final int lineNumber;

    public RuleScriptException(String message, int lineNumber) {
        super(message);
        this.lineNumber = lineNumber;
    }

    public RuleScriptException(String message, int lineNumber, Throwable cause) {
        super(message, cause);
        this.lineNumber = lineNumber;
    }

    public int getLineNumber() {
        return lineNumber;
    }
}
