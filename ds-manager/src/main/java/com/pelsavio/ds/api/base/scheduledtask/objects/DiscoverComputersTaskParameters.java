/*
 * Holds the settings for a discover-computers scheduled task. A DiscoveryType chooses between an
 * IP range and a masked IP, and the IP, mask and range bounds are stored as plain strings. Two
 * optional switches control port scanning and hostname resolution, and an optional group ID
 * receives the computers that are found. Every field is a nullable wrapper that stays null until
 * set. The with-methods mutate and return this for chaining.
 */
package com.pelsavio.ds.api.base.scheduledtask.objects;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonRootName;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(description = "Controls the behavior of a scheduled task of type discover-computers.")
@JsonRootName("DiscoverComputersTaskParameters")
public class DiscoverComputersTaskParameters {

	// Discovery Type
	public enum DiscoveryType {
		/**
		 * Going by the property descriptions, RANGE (1) uses ipRangeLow and ipRangeHigh, and
		 * MASKED_IP (2) uses ip and ipMask. forValue maps any other int to
		 * IllegalArgumentException.
		 */
		@JsonProperty("range") RANGE(1),
		@JsonProperty("masked-ip") MASKED_IP(2);

		private final int value;

		DiscoveryType(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}

		public static DiscoveryType forValue(int value) {
			for (DiscoveryType t : DiscoveryType.values()) {
				if (t.value == value) {
					return t;
				}
			}
			throw new IllegalArgumentException("DiscoveryType: " + value);
		}
	}

	/**
	 * The masked-ip default in the description is not applied by this class. An unset field stays
	 * null here.
	 */
	@ApiModelProperty(value = "Discovery type. Default \"masked-ip\".")
	private DiscoveryType discoveryType;

	/**
	 * Stored exactly as given. Nothing here parses or checks the address or mask.
	 */
	@ApiModelProperty(value = "IP address for masked-ip search.")
	private String ip;

	@ApiModelProperty(value = "IP mask for masked-ip search.")
	private String ipMask;

	@ApiModelProperty(value = "Low IP address for range search.")
	private String ipRangeLow;

	@ApiModelProperty(value = "High IP address for range search.")
	private String ipRangeHigh;
	
	/**
	 * A Boolean wrapper, so null means unset, which is different from an explicit false. The
	 * described default of false is not applied in this class.
	 */
	@ApiModelProperty(value = "Automatically perform a port scan of discovered computers. Default false. Set true to enable.")
	private Boolean scanDiscoveredComputers;

	/**
	 * The described default of true is not applied in this class either, so an unset field stays
	 * null.
	 */
	@ApiModelProperty(value = "Automatically resolve IPs to hostnames. Default true. Set false to disable.")
	private Boolean resolveIPs;

	@ApiModelProperty(value = "ID of computer group that discovered computers will be added to, or null for no group.")
	private Integer computerGroupID;


	// Getters & Setters
	
	public DiscoveryType getDiscoveryType() {
		return discoveryType;
	}
	public void setDiscoveryType(DiscoveryType discoveryType) {
		this.discoveryType = discoveryType;
	}
	public DiscoverComputersTaskParameters withDiscoveryType(DiscoveryType discoveryType) {
		this.discoveryType = discoveryType;
		return this;
	}

	public String getIP() {
		return ip;
	}
	public void setIP(String ip) {
		this.ip = ip;
	}
	public DiscoverComputersTaskParameters withIP(String ip) {
		this.ip = ip;
		return this;
	}

	public String getIPMask() {
		return ipMask;
	}
	public void setIPMask(String ipMask) {
		this.ipMask = ipMask;
	}
	public DiscoverComputersTaskParameters withIPMask(String ipMask) {
		this.ipMask = ipMask;
		return this;
	}

	public String getIPRangeLow() {
		return ipRangeLow;
	}
	public void setIPRangeLow(String ipRangeLow) {
		this.ipRangeLow = ipRangeLow;
	}
	public DiscoverComputersTaskParameters withIPRangeLow(String ipRangeLow) {
		this.ipRangeLow = ipRangeLow;
		return this;
	}

	public String getIPRangeHigh() {
		return ipRangeHigh;
	}
	public void setIPRangeHigh(String ipRangeHigh) {
		this.ipRangeHigh = ipRangeHigh;
	}
	public DiscoverComputersTaskParameters withIPRangeHigh(String ipRangeHigh) {
		this.ipRangeHigh = ipRangeHigh;
		return this;
	}

	/**
	 * Returns the Boolean wrapper, which can be null, so unboxing it directly can throw
	 * NullPointerException.
	 */
	public Boolean isScanDiscoveredComputers() {
		return scanDiscoveredComputers;
	}
	public void setScanDiscoveredComputers(Boolean scanDiscoveredComputers) {
		this.scanDiscoveredComputers = scanDiscoveredComputers;
	}
	public DiscoverComputersTaskParameters withScanDiscoveredComputers(Boolean scanDiscoveredComputers) {
		this.scanDiscoveredComputers = scanDiscoveredComputers;
		return this;
	}
	
	public Boolean isResolveIPs() {
		return resolveIPs;
	}
	public void setResolveIPs(Boolean resolveIPs) {
		this.resolveIPs = resolveIPs;
	}
	public DiscoverComputersTaskParameters withResolveIPs(Boolean resolveIPs) {
		this.resolveIPs = resolveIPs;
		return this;
	}
	
	public Integer getComputerGroupID() {
		return computerGroupID;
	}
	/**
	 * Null means the computers that are found are added to no group.
	 */
	public void setComputerGroupID(Integer computerGroupID) {
		this.computerGroupID = computerGroupID;
	}
	public DiscoverComputersTaskParameters withComputerGroupID(Integer computerGroupID) {
		this.computerGroupID = computerGroupID;
		return this;
	}
}
