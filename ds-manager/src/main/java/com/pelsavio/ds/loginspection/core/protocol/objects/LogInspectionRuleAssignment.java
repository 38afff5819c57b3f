package com.pelsavio.ds.loginspection.core.protocol.objects;

import com.pelsavio.ds.platform.objects.protocol.ProtocolObject;

/**
 * Represents which rules apply to a particular host. This information is held
 * in the model tier as a HostLogInspectionRule object, which is similar to this
 * class, but keeps track of more info in the context of the database.
 * 
 */
public class LogInspectionRuleAssignment extends ProtocolObject {
	private int m_logInspectionRuleId;
	
	public int getLogInspectionRuleId() { return m_logInspectionRuleId; }
	public void setLogInspectionRuleId(int logInspectionRuleID) {
		m_logInspectionRuleId = logInspectionRuleID;
	}

	/**
	 * Accepts any ID, including 0.
	 */
	public void validate() { }

	@Override
	public boolean equals(Object obj) {
		if (obj == null) return false;
		if (obj instanceof LogInspectionRuleAssignment) {
			LogInspectionRuleAssignment other = (LogInspectionRuleAssignment) obj;
			return getLogInspectionRuleId() == other.getLogInspectionRuleId();
		}
		return false;
	}

	@Override
	public int hashCode() {
		// Hashes the same ID that equals compares, which keeps set lookups consistent with
		// equality.
		return new Integer(getLogInspectionRuleId()).hashCode();
	}
}
