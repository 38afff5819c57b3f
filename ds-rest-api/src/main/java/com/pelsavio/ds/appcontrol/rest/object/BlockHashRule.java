/*
 * Describes one hash-based rule as a JAXB object: an optional rule ID, a SHA-256 hash string, a
 * free-text description and an action, which can only be BLOCK. A rule is built either with the
 * four-argument constructor or with the no-argument constructor followed by setters or chained
 * with-methods; the add-rules request and response carry these rules in lists.
 */
package com.pelsavio.ds.appcontrol.rest.object;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Create blocked hash rule.
 *
 */
@XmlRootElement
public class BlockHashRule {

	/**
	 * Single-constant enum, so the XML string "block" is the only value that unmarshals into this
	 * type.
	 */
	@XmlEnum
	public enum Action {
		@XmlEnumValue("block") BLOCK ("block");

		private final String value;

		Action(String value) {
			this.value = value;
		}

		public String getValue() {
			return value;
		}

		/**
		 * Exact, case-sensitive match on the XML string: "block" gives BLOCK, anything else throws
		 * IllegalArgumentException with the input as message, and null ends in a
		 * NullPointerException from v.toString().
		 */
		public static Action fromValue(String v) {
			for (Action c: Action.values()) {
				if (c.value.equals(v)) {
					return c;
				}
			}
			throw new IllegalArgumentException(v.toString());
		}
	} 

	private Long ruleID;
	private String sha256;
	private String description;
	private Action action;

	public BlockHashRule() {
		//empty
	}

	/**
	 * Stores the arguments as given, with no check of the hash format or of nulls.
	 */
	public BlockHashRule(Long ruleID, String sha256, String description, Action action) {
		this.ruleID = ruleID;
		this.sha256 = sha256;
		this.description = description;
		this.action = action;
	}

	/**
	 * Hash value as produced by SHA-256 digest.
	 * @return hash value as produced by SHA-256 digest
	 *
	 */
	@XmlElement(required = true)
	public String getSha256() {
		return sha256;
	}

	public void setSha256(String sha256) {
		this.sha256 = sha256;
	}

	public BlockHashRule withSha256(String sha256) {
		this.sha256 = sha256;
		return this;
	}

	/**
	 * @return brief description of the rule
	 *
	 */
	@XmlElement(required = false)
	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public BlockHashRule withDescription(String description) {
		this.description = description;
		return this;
	}

	/**
	 * Action of this rule item. Currently only action "block" is accepted.
	 * @return action of this rule
	 *
	 */
	@XmlElement(required = false, defaultValue = "block")
	public Action getAction() {
		return action;
	}

	public void setAction(Action action) {
		this.action = action;
	}

	public BlockHashRule withAction(Action action) {
		this.action = action;
		return this;
	}

	/**
	 * Prints sha256, description and action, the action as its constant name such as BLOCK; ruleID
	 * does not appear in the output.
	 */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("Rule [");
		builder.append("sha256=").append(sha256).append(", ");
		builder.append("description=").append(description).append(", ");
		builder.append("action=").append(action).append("]");
		return builder.toString();
	}

	@XmlElement(required = false, defaultValue = "")
	public Long getRuleID() {
		return ruleID;
	}

	public void setRuleID(Long ruleID) {
		this.ruleID = ruleID;
	}

	public BlockHashRule withRuleID(Long ruleID) {
		this.ruleID = ruleID;
		return this;
	}

}
