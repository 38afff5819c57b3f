/*
 * Holds one application control decision record for XML transfer: the host and file it concerns,
 * when it was logged, how many hosts, files and rulesets it covers, the administrator ID, the
 * origin and type of the decision, and whether it has been acted on. Two enums translate int codes
 * into named XML values, each falling back to UNKNOWN instead of failing. Every property is
 * written through a setter or through a with-method returning this for chaining; there is no
 * explicit constructor, so all fields start null.
 */
package com.pelsavio.ds.appcontrol.rest.object;

import java.util.Date;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

@XmlRootElement
public class DecisionLog {
	
	/**
	 * Origin codes: 0 unknown, 1 action page, 2 security event rule edit, 3 ruleset editor. The
	 * int is private and read only by forValue, while the XML uses the hyphenated strings.
	 */
	@XmlEnum
	public enum DecisionOrigin {
		@XmlEnumValue("unknown") UNKNOWN(0),
		@XmlEnumValue("action-page") ACTION_PAGE(1),
		@XmlEnumValue("security-event-rule-edit") SECURITY_EVENT_RULE_EDIT(2),
		@XmlEnumValue("ruleset-editor") RULESET_EDITOR(3);

		private int value;
		private DecisionOrigin(int value) {
			this.value = value;
		}

		/**
		 * Compares the unboxed argument with each code; null or any unlisted code gives UNKNOWN,
		 * so forValue(2) is SECURITY_EVENT_RULE_EDIT and forValue(9) is UNKNOWN. Unlike the
		 * lookups in AppControlPolicyParameters, it never throws.
		 */
		public static DecisionOrigin forValue(Integer i) {      
			if (i != null) {
				for (DecisionOrigin t : values()) {
					if (t.value == i.intValue()) {
						return t;
					}
				}
			}
			return DecisionOrigin.UNKNOWN;
		}

	};

	/**
	 * Type codes run from 0 to 4: unknown, allow, block, allow-all, block-all; only forValue reads
	 * the int.
	 */
	@XmlEnum
	public enum DecisionType {
		@XmlEnumValue("unknown") UNKNOWN(0),
		@XmlEnumValue("allow") ALLOW(1),
		@XmlEnumValue("block") BLOCK(2),
		@XmlEnumValue("allow-all") ALLOW_ALL(3),
		@XmlEnumValue("block-all") BLOCK_ALL(4);

		private int value;
		private DecisionType(int value) {
			this.value = value;
			
		}

		/**
		 * Same fallback as the origin lookup: forValue(4) gives BLOCK_ALL, while forValue(null)
		 * and forValue(5) both give UNKNOWN.
		 */
		public static DecisionType forValue(Integer value) {
			if (value != null) {
				for (DecisionType t : values()) {
					if (t.value == value.intValue()) {
						return t;
					}
				}
			}
			return DecisionType.UNKNOWN;
		}
	};

	private Long decisionLogID;
	private Long rulesetID;
	private Integer hostID;
	private String fileName;
	private Date logTime;
	private Integer hostCount;
	// Bound on the field, as the getter and setter names differ and JAXB would find no setter.
	@XmlElement(name = "fileCount", required = true)
	private Integer fileCount;
	private Integer rulesetCount;
	private Integer administratorID;
	private DecisionOrigin decisionOrigin;
	private DecisionType decisionType;
	private Boolean acted;

	@XmlElement(name = "decisionLogID", required = true)
	public Long getDecisionLogID() {
		return decisionLogID;
	}

	public void setDecisionLogID(Long decisionLogID) {
		this.decisionLogID = decisionLogID;
	}

	public DecisionLog withDecisionLogID(Long decisionLogID) {
		this.decisionLogID = decisionLogID;
		return this;
	}
	
	@XmlElement(name = "rulesetID", required = false)
	public Long getRulesetID() {
		return rulesetID;
	}

	public void setRulesetID(Long rulesetID) {
		this.rulesetID = rulesetID;
	}

	public DecisionLog withRulesetID(Long rulesetID) {
		this.rulesetID = rulesetID;
		return this;
	}

	@XmlElement(name = "hostID", required = true)
	public Integer getHostID() {
		return hostID;
	}

	public void setHostID(Integer hostID) {
		this.hostID = hostID;
	}

	public DecisionLog withHostID(Integer hostID) {
		this.hostID = hostID;
		return this;
	}

	@XmlElement(name = "fileName", required = true)
	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public DecisionLog withFileName(String fileName) {
		this.fileName = fileName;
		return this;
	}

	/**
	 * The value is a java.util.Date, which JAXB writes as an xsd:dateTime.
	 */
	@XmlElement(name = "logTime", required = true)
	public Date getLogTime() {
		return logTime;
	}

	public void setLogTime(Date logTime) {
		this.logTime = logTime;
	}

	public DecisionLog withLogTime(Date logTime) {
		this.logTime = logTime;
		return this;
	}

	@XmlElement(name = "hostCount", required = true)
	public Integer getHostCount() {
		return hostCount;
	}

	public void setHostCount(Integer hostCount) {
		this.hostCount = hostCount;
	}

	public DecisionLog withHostCount(Integer hostCount) {
		this.hostCount = hostCount;
		return this;
	}

	/**
	 * Marked transient so that fileCount is bound only through the annotated field above, not a
	 * second time through this getter.
	 */
	@XmlTransient
	public Integer getfiletCount() {
		return fileCount;
	}

	/**
	 * Writes the same field that is bound for XML, so a value set here is marshalled under
	 * fileCount.
	 */
	public void setFileCount(Integer filetCount) {
		this.fileCount = filetCount;
	}

	public DecisionLog withFileCount(Integer filetCount) {
		this.fileCount = filetCount;
		return this;
	}

	@XmlElement(name = "rulesetCount", required = true)
	public Integer getRulesetCount() {
		return rulesetCount;
	}

	public void setRulesetCount(Integer RulesetCount) {
		this.rulesetCount = RulesetCount;
	}

	public DecisionLog withRulesetCount(Integer RulesetCount) {
		this.rulesetCount = RulesetCount;
		return this;
	}

	@XmlElement(name = "administratorID", required = true)
	public Integer getAdministratorID() {
		return administratorID;
	}

	public void setAdministratorID(Integer administratorID) {
		this.administratorID = administratorID;
	}

	public DecisionLog withAdministratorID(Integer administratorID) {
		this.administratorID = administratorID;
		return this;
	}

	/**
	 * Required element; the field holds null until setActed or withActed runs.
	 */
	@XmlElement(name = "acted", required = true)
	public Boolean getActed() {
		return acted;
	}

	public void setActed(Boolean acted) {
		this.acted = acted;
	}

	public DecisionLog withActed(Boolean acted) {
		this.acted = acted;
		return this;
	}

	@XmlElement(name = "decisionOrigin", required = true)
	public DecisionOrigin getDecisionOrigin() {
		return decisionOrigin;
	}

	public void setDecisionOrigin(DecisionOrigin decisionOrigin) {
		this.decisionOrigin = decisionOrigin;
	}

	public DecisionLog withDecisionOrigin(DecisionOrigin decisionOrigin) {
		this.decisionOrigin = decisionOrigin;
		return this;
	}

	@XmlElement(name = "decisionType", required = true)
	public DecisionType getDecisionType() {
		return decisionType;
	}

	public void setDecisionType(DecisionType decisionType) {
		this.decisionType = decisionType;
	}

	public DecisionLog withDecisionType(DecisionType decisionType) {
		this.decisionType = decisionType;
		return this;
	}

}
