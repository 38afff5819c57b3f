/*
 * Carries the parameters of an integrity-change scan task as an XML-bound object: an optional host
 * filter and a TrustedComputers choice, each with a setter and a chaining with-method that returns
 * this.
 */
package com.pelsavio.ds.platform.rest.object.scheduledtask;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "ScanForIntegrityChangesTaskParameters")
public class ScanForIntegrityChangesTaskParameters implements ITaskParameters {
	/**
	 * Each constant has an XML name and a separate integer code. forValue maps a code back by
	 * scanning all three constants: forValue(2) gives EXCLUDE_TRUSTED_COMPUTERS, while forValue(3)
	 * matches none and throws IllegalArgumentException with the message TrustedComputers: 3.
	 */
	@XmlEnum
	public static enum TrustedComputers {
		@XmlEnumValue("all-computers") ALL_COMPUTERS(0), //
			@XmlEnumValue("trusted-computers-only") TRUSTED_COMPUTERS_ONLY(1), //
			@XmlEnumValue("exclude-trusted-computers") EXCLUDE_TRUSTED_COMPUTERS(2);
		
		private final int value;
		
		TrustedComputers(int value) {
			this.value = value;
		}
		
		public int getValue() {
			return value;
		}
		
		public static TrustedComputers forValue(int value) {
			for (TrustedComputers t : values()) {
				if (t.value == value) {
					return t;
				}
			}
			throw new IllegalArgumentException("TrustedComputers: " + value);
		}
	}
	
	private HostFilter hostFilter;
	/**
	 * Starts as ALL_COMPUTERS, code 0, and keeps that value until a setter or with-method replaces
	 * it.
	 */
	private TrustedComputers trustedComputers = TrustedComputers.ALL_COMPUTERS;
	
	@XmlElement(required = false)
	public HostFilter getHostFilter() {
		return hostFilter;
	}
	
	public void setHostFilter(HostFilter hostFilter) {
		this.hostFilter = hostFilter;
	}
	
	public ScanForIntegrityChangesTaskParameters withHostFilter(HostFilter hostFilter) {
		this.hostFilter = hostFilter;
		return this;
	}
	
	@XmlElement(required = false)
	public TrustedComputers getTrustedComputers() {
		return trustedComputers;
	}
	
	public void setTrustedComputers(TrustedComputers trustedComputers) {
		this.trustedComputers = trustedComputers;
	}
	
	public ScanForIntegrityChangesTaskParameters withTrustedComputers(TrustedComputers trustedComputers) {
		this.trustedComputers = trustedComputers;
		return this;
	}
	
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("ScanForIntegrityChangesTaskParameters\n");
		builder.append("hostFilter = ");
		// The explicit test prints null for a missing filter instead of calling toString on it.
		builder.append(hostFilter == null ? "null" : hostFilter.toString());
		builder.append("\n");
		builder.append("trustedComputers = ");
		builder.append(trustedComputers);
		return builder.toString();
	}
}
