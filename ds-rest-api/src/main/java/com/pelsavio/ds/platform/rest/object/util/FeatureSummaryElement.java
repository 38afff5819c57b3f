/*
 * Groups a total computer count with a list of FeatureSummaryDetailElement entries. JAXB marshals
 * it as a FeatureSummary root, with the details wrapped in one FeatureSummaryDetails element
 * holding a FeatureSummaryDetail per entry. The list starts empty and grows through
 * addFeatureSummaryDetail.
 */
package com.pelsavio.ds.platform.rest.object.util;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "FeatureSummary")
public class FeatureSummaryElement {
	private int totalComputerNum = 0;
	private List<FeatureSummaryDetailElement> featureSummaryDetails = new ArrayList<FeatureSummaryDetailElement>();

	public FeatureSummaryElement(){}
	
	/**
	 * Keeps the caller's list itself, so a null list makes addFeatureSummaryDetail throw
	 * NullPointerException.
	 */
	public FeatureSummaryElement(int totalComputerNum, List<FeatureSummaryDetailElement> featureSummaryDetails){
		this.totalComputerNum = totalComputerNum;
		this.featureSummaryDetails = featureSummaryDetails;
	}
	
	public int getTotalComputerNum() {
		return totalComputerNum;
	}

	public void setTotalComputerNum(int totalComputerNum) {
		this.totalComputerNum = totalComputerNum;
	}

	/**
	 * Returns the live list, not a copy, so changes made by callers alter what gets marshalled.
	 */
	@XmlElementWrapper(name = "FeatureSummaryDetails")
	@XmlElement(name = "FeatureSummaryDetail")
	public List<FeatureSummaryDetailElement> getFeatureSummaryDetails() {
		return this.featureSummaryDetails;
	}

	public void addFeatureSummaryDetail(FeatureSummaryDetailElement element) {
		this.featureSummaryDetails.add(element);
	}
}
