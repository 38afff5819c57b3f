/*
 * Checked exception, carrying only a message, for a missing agent host address.
 */
package com.pelsavio.ds.comms;

public class NoAgentHostAddressException extends Exception {
    public NoAgentHostAddressException(String msg) {
        super(msg);
    }
}
