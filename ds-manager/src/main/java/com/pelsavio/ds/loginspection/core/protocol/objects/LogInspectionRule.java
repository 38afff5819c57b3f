/*
 * Carries one log inspection rule to the agent: its id, name, type, confidential flag, optional
 * identifier, base64 rule and file text, rule IDs and sort order. Id, type, confidential and
 * identifier each pair a value with a has-flag that its setter sets to true. validate checks only
 * the name.
 */
package com.pelsavio.ds.loginspection.core.protocol.objects;

import com.pelsavio.ds.platform.objects.protocol.ProtocolObject;
import com.pelsavio.ds.platform.objects.protocol.ProtocolValidationException;

/**
 * Represents a rule that the agent must parse for log inspection.
 * 
 */
public class LogInspectionRule extends ProtocolObject {
	
	private int m_id;
	private boolean m_has_id;
	private String m_name;
	private int m_type;
	private boolean m_has_type;
	/**
	 * Rules and files hold base64 text of UTF-8 XML, as setRules and setFiles are called with it
	 * by the factory's getLogInspectionRuleInstance.
	 */
	private String m_rules;
	private String m_files;
	private String m_ruleIDs;
	private boolean m_confidential;
	private boolean m_has_confidential;
	private String m_identifer;
	private boolean m_has_identifier;
	
	/**
	 * sortRules treats any value of 0 or below as unset, so -1 puts this rule after every positive
	 * order, among others ordered by name.
	 */
	private int sortOrder = -1; // -1 until a sort order is set
	
	/**
	 * Delete methods only clear the has-flag and leave the stored value in place, so getters still
	 * return it afterwards.
	 */
	public void deleteId() { m_has_id = false; }
	public void deleteType() { m_has_type = false; }
	public void deleteConfidential() { m_has_confidential = false; }
	public void deleteIdentifier() { m_has_identifier = false; }
	
	public int getId() { return m_id; }
	public String getName() { return m_name; }
	public String getRules() { return m_rules; }
	public String getFiles() { return m_files; }
	public String getRuleIDs() { return m_ruleIDs; }
	public int getType() { return m_type; }
	public String getIdentifier() { return m_identifer; }
	public boolean getConfidential() { return m_confidential; }
	
	public boolean hasId() { return m_has_id; }
	public boolean hasType() { return m_has_type; }
	public boolean hasConfidential() { return m_has_confidential; }
	public boolean hasIdentifier() { return m_has_identifier; }
	
	public void setId(int id) { m_id = id; m_has_id = true; }
	public void setName(String name) { m_name = name; }
	public void setType(int type) { m_type = type; m_has_type = true; }
	public void setIdentifier(String identifier) { m_identifer = identifier; m_has_identifier = true; }

	public void setRules(String rules) { m_rules = rules; }
	public void setFiles(String files) { m_files = files; }
	public void setRuleIDs(String ruleIDs) { m_ruleIDs = ruleIDs; }
	public void setConfidential(boolean confidential) { m_confidential = confidential; m_has_confidential = true; }

	/**
	 * A name that is null, empty or only whitespace, such as "  ", throws; every other field is
	 * left unchecked.
	 */
	public void validate() throws ProtocolValidationException { 
		if (getName() == null || getName().trim().length() == 0) 
		{ throw new ProtocolValidationException("LogInspectionRule.validate() - rule name can not be blank."); }
	}

	public int getSortOrder() {
		return sortOrder;
	}

	public void setSortOrder(int sortOrder) {
		this.sortOrder = sortOrder;
	}

	public boolean hasSortOrder() {
		return false;
	}
}
