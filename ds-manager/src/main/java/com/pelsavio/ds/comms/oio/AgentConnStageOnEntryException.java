/*
 * Checked exception usable only inside this package, for failures on entering a connection stage;
 * its constructors mirror Exception's message and cause forms.
 */
package com.pelsavio.ds.comms.oio;

/**
 * Exception thrown by {@link IAgentConnStage}
 */
final class AgentConnStageOnEntryException extends Exception {
	AgentConnStageOnEntryException() {
		super();
	}
	AgentConnStageOnEntryException(String msg) {
		super(msg);
	}
	
	AgentConnStageOnEntryException(String msg, Throwable t) {
		super(msg, t);
	}

	AgentConnStageOnEntryException(Throwable t) {
		super(t);
	}
}
