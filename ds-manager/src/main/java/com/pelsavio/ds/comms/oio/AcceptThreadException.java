/*
 * Unchecked exception AcceptThread.run throws, ending the thread, when binding fails.
 */
package com.pelsavio.ds.comms.oio;

public class AcceptThreadException extends RuntimeException {
	private static final long serialVersionUID = -2178317999811402033L;

	public AcceptThreadException(String msg, Throwable t) {
		super(msg, t);
	}
}
