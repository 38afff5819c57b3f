/*
 * Wraps a single DecisionLogDetails under the root element ListDecisionLogDetailsResponse; the
 * field is null until set. setDecisionLogDetails and withDecisionLogDetails assign the same field,
 * and the latter returns this for chaining.
 */
package com.pelsavio.ds.appcontrol.rest.object;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "ListDecisionLogDetailsResponse")
public class ListDecisionLogDetailsResponse {
	private DecisionLogDetails decisionLogDetails;

	@XmlElement(required = true)
	public DecisionLogDetails getDecisionLogDetails() {
		return decisionLogDetails;
	}

	public void setDecisionLogDetails(DecisionLogDetails decocionLogDetails) {
		this.decisionLogDetails = decocionLogDetails;
	}

	public ListDecisionLogDetailsResponse withDecisionLogDetails(DecisionLogDetails decocionLogDetails) {
		this.decisionLogDetails = decocionLogDetails;
		return this;
	}
}
