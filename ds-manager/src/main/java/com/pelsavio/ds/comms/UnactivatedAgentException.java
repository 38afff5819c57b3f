/*
 * Checked exception that carries no message, cause or fields of its own.
 */
package com.pelsavio.ds.comms;

public final class UnactivatedAgentException extends Exception {
}
