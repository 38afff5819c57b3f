/*
 * Checked exception, carrying only a message, for a missing agent version.
 */
package com.pelsavio.ds.comms;

public class NoAgentVersionException extends Exception {
    public NoAgentVersionException(String msg) {
        super(msg);
    }
}
