/*
 * Checked exception carrying why no agent identity could be derived from a completed handshake.
 */
package com.pelsavio.ds.comms.ssl;

public final class NoAgentIdentityException extends Exception {

  public NoAgentIdentityException(final String msg) {
    super(msg);
  }
  
  public NoAgentIdentityException(final String msg, final Throwable t) {
    super(msg, t);
  }

  public NoAgentIdentityException(final Throwable t) {
    super(t);
  }
}
