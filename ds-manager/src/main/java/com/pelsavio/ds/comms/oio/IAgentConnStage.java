/*
 * Contract for a stage that runs on an agent's SSL socket proxy and reports failure by throwing
 * AgentConnStageOnEntryException.
 */
package com.pelsavio.ds.comms.oio;

public interface IAgentConnStage {
	public void onEntry(SSLSocketProxy sslSocketProxy) throws AgentConnStageOnEntryException;
}
