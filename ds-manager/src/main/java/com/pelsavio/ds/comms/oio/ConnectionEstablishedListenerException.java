/*
 * Checked exception that handle throws when TLS setup, identity lookup or the success callback
 * fails, usually wrapping the cause.
 */
package com.pelsavio.ds.comms.oio;

public class ConnectionEstablishedListenerException extends Exception {

    public ConnectionEstablishedListenerException(String msg) {
        super(msg);
    }
    
    public ConnectionEstablishedListenerException(Throwable t) {
        super(t);
    }
	
	public ConnectionEstablishedListenerException(String msg, Throwable t) {
		super(msg, t);
	}
}
