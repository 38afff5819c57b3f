/*
 * Holds one feature's counts of protected computers and of total, prevented and detected events,
 * plus "previous" counterparts of the three event counts so a caller can compare them. Every field
 * has a public getter and setter pair, which is how JAXB's default access binds it when it sits in
 * FeatureSummaryElement's list. No value is checked: the total need not equal prevented plus
 * detected, and negative counts are stored as given.
 */
package com.pelsavio.ds.platform.rest.object.util;

public class FeatureSummaryDetailElement{
	private String featureName;
	private long   protectedComputerNum;
	private long   totalEventNum;
	private long   preventedEventNum;
	private long   detectedEventNum;
	/**
	 * The three previous counts mirror the three current event counts, but they default to 0
	 * rather than the -1 that CounterElement uses for an absent previous value.
	 */
	private long   previousTotalEventNum;
	private long   previousPreventedEventNum;
	private long   previousDetectedEventNum;

	/**
	 * JAXB needs this no-argument constructor; the name stays null and every count stays 0 until
	 * set.
	 */
	public FeatureSummaryDetailElement(){}

	/**
	 * Copies the eight arguments into the fields in declaration order; the seven counts are all
	 * long, so swapping two arguments still compiles and keep the order matching.
	 */
	public FeatureSummaryDetailElement(String featureName, long protectedComputerNum, long totalEventNum, long preventedEventNum, long detectedEventNum, long previousTotalEventNum, long previousPreventedEventNum, long previousDetectedEventNum){
		this.featureName = featureName;
		this.protectedComputerNum = protectedComputerNum;
		this.totalEventNum = totalEventNum;
		this.preventedEventNum = preventedEventNum;
		this.detectedEventNum = detectedEventNum;
		this.previousTotalEventNum = previousTotalEventNum;
		this.previousPreventedEventNum = previousPreventedEventNum;
		this.previousDetectedEventNum = previousDetectedEventNum;
	}

	public String getFeatureName() {
		return featureName;
	}

	public void setFeatureName(String featureName) {
		this.featureName = featureName;
	}

	public long getProtectedComputerNum() {
		return protectedComputerNum;
	}

	public void setProtectedComputerNum(long protectedComputerNum) {
		this.protectedComputerNum = protectedComputerNum;
	}

	public long getTotalEventNum() {
		return totalEventNum;
	}

	public void setTotalEventNum(long totalEventNum) {
		this.totalEventNum = totalEventNum;
	}

	public long getPreventedEventNum() {
		return preventedEventNum;
	}

	public void setPreventedEventNum(long preventedEventNum) {
		this.preventedEventNum = preventedEventNum;
	}

	public long getDetectedEventNum() {
		return detectedEventNum;
	}

	public void setDetectedEventNum(long detectedEventNum) {
		this.detectedEventNum = detectedEventNum;
	}

	public long getPreviousTotalEventNum() {
		return previousTotalEventNum;
	}

	public void setPreviousTotalEventNum(long previousTotalEventNum) {
		this.previousTotalEventNum = previousTotalEventNum;
	}

	public long getPreviousPreventedEventNum() {
		return previousPreventedEventNum;
	}

	public void setPreviousPreventedEventNum(long previousPreventedEventNum) {
		this.previousPreventedEventNum = previousPreventedEventNum;
	}

	public long getPreviousDetectedEventNum() {
		return previousDetectedEventNum;
	}

	public void setPreviousDetectedEventNum(long previousDetectedEventNum) {
		this.previousDetectedEventNum = previousDetectedEventNum;
	}

}
