package com.pelsavio.ds.appcontrol.rest.object;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Find the information of decision log details, including file info and ruleset name.
 *
 */
@XmlRootElement(name = "DecisionLogDetails")
public class DecisionLogDetails {
	
	private List<DecisionLogDetail> items;
	/**
	 * Null until set. It is passed back to fetch the next page.
	 */
	private Long nextId;
	
	/**
	 * Starts as an empty list, so getItems returns non-null unless setItems(null) is called.
	 */
	public DecisionLogDetails() {
		items = new ArrayList<DecisionLogDetail>();
	}

	/**
	 * Return list of decision log details
	 * 
	 *
	 */
	@XmlElement(required = true)
	public List<DecisionLogDetail> getItems() {
		return items;
	}

	public void setItems(List<DecisionLogDetail> items) {
		this.items = items;
	}

	public DecisionLogDetails withItems(List<DecisionLogDetail> items) {
		this.items = items;
		return this;
	}

	/**
	 * Next ID used for pagination, also referred to as "continuation ID".
	 */
	@XmlElement(required = true)
	public Long getNextId() {
		return nextId;
	}

	public void setNextId(Long nextId) {
		this.nextId = nextId;
	}

	public DecisionLogDetails withNextId(Long nextId) {
		this.nextId = nextId;
		return this;
	}

}
