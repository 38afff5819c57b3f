/*
 * Returns a batch of DecisionLog entries under the root element ListDecisionLogsResponse, together
 * with a Long ID and a boolean flag. Each is set by a setter or by a with method that returns this
 * for chaining.
 */
package com.pelsavio.ds.appcontrol.rest.object;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "ListDecisionLogsResponse")
public class ListDecisionLogsResponse {
	/**
	 * Starts as an empty list; the setter and the with method replace it with the caller's list
	 * without copying.
	 */
	private List<DecisionLog> decisionLogs = new ArrayList<DecisionLog>();
	private Long lastDecisionLogID;
	/**
	 * A primitive boolean, so it reads false until set. Its getter has no XmlElement annotation,
	 * unlike the other two.
	 */
	private boolean moreDecisionLogs;

	@XmlElement(required = true)
	public Long getLastDecisionLogID() {
		return lastDecisionLogID;
	}

	public void setLastDecisionLogID(Long ldl) {
		this.lastDecisionLogID = ldl;
	}

	public ListDecisionLogsResponse withLastDecisionLogID(Long ldl) {
		this.lastDecisionLogID = ldl;
		return this;
	}

	@XmlElement(required = true)
	public List<DecisionLog> getListDecisionLogs() {
		return decisionLogs;
	}

	public void setDecisionLogs(List<DecisionLog> logs) {
		this.decisionLogs = logs;
	}

	public ListDecisionLogsResponse withDecisionLogs(List<DecisionLog> logs) {
		this.decisionLogs = logs;
		return this;
	}

	public boolean getMoreDecisionLogs() {
		return moreDecisionLogs;
	}

	public void setMoreDecisionLogs(boolean moreDecisionLogs) {
		this.moreDecisionLogs = moreDecisionLogs;
	}

	public ListDecisionLogsResponse withMoreDecisionLogs(boolean moreDecisionLogs) {
		this.moreDecisionLogs = moreDecisionLogs;
		return this;
	}
}
