/*
 * Checked exception holding a message and an optional cause, which callers must declare or handle.
 */
package com.pelsavio.ds.comms.oio;

public class AgentCommsFacadeDiscoveryException extends Exception {
	public AgentCommsFacadeDiscoveryException(String errMsg) {
		super(errMsg);
	}
	
	public AgentCommsFacadeDiscoveryException(String errMsg, Throwable t) {
		super(errMsg, t);
	}
}
