/*
 * Protocol record that names one integrity rule by its ID. Equality and hashing use only that ID,
 * so a set keeps one assignment per rule, and validate accepts every value.
 */
package com.pelsavio.ds.integrity.core.protocol.objects;

import com.pelsavio.ds.platform.objects.protocol.ProtocolObject;

public class IntegrityRuleAssignment extends ProtocolObject {
	
    private int m_integrityRuleId;
	
    public int getIntegrityRuleId() {
    	return m_integrityRuleId;
    }

    public void setIntegrityRuleId(int integrityRuleID) {
    	m_integrityRuleId = integrityRuleID;
    }

    @Override
    public void validate() {}
    
    @Override
    public boolean equals(Object obj) {
    	if (obj == null) {
    		return false;
    	} else if (obj instanceof IntegrityRuleAssignment ) {
    		IntegrityRuleAssignment other = (IntegrityRuleAssignment) obj;
    		return (this.getIntegrityRuleId() == other.getIntegrityRuleId());
    	} else {
    		return false;
    	}
    }
    
    @Override
    public int hashCode() {
    	// Integer's hash is the int value itself, so a rule with ID 42 hashes to 42.
    	return new Integer(getIntegrityRuleId()).hashCode();
    }

 
}
