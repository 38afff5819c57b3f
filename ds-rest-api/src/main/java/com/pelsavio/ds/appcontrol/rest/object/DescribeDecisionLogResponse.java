/*
 * Wraps a single DecisionLog as the XML root of a decision log describe response, required in the
 * schema.
 */
package com.pelsavio.ds.appcontrol.rest.object;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "DescribeDecisionLogResponse")
public class DescribeDecisionLogResponse {
	private DecisionLog decisionLog;

	public DescribeDecisionLogResponse() {
		// empty constructor
	}

	@XmlElement(required = true)
	public DecisionLog getDecisionLog() {
		return decisionLog;
	}

	public void setDecisionLog(DecisionLog decisionLog) {
		this.decisionLog = decisionLog;
	}

	/**
	 * Goes through setDecisionLog rather than assigning the field, so anything added to the setter
	 * also applies here.
	 */
	public DescribeDecisionLogResponse withDecisionLog(DecisionLog decisionLog) {
		setDecisionLog(decisionLog);
		return this;
	}

}
