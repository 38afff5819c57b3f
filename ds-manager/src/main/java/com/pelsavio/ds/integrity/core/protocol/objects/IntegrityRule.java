/*
 * Protocol form of one integrity rule sent to agents. The fields id, type, allowOnChange,
 * confidential and identifier each pair a value with an m_has_ flag. The setter for each of them
 * sets the flag to true, and the matching delete method clears the flag without touching the
 * stored value. Name, content, severity and hash have no such flag. validate requires only a
 * non-blank name.
 */
package com.pelsavio.ds.integrity.core.protocol.objects;

import com.pelsavio.ds.platform.objects.protocol.ProtocolObject;
import com.pelsavio.ds.platform.objects.protocol.ProtocolValidationException;

public class IntegrityRule extends ProtocolObject {
    private int               m_id;
    private boolean           m_has_id;
    private String            m_name;
    private int               m_type;
    private boolean           m_has_type;
    /**
     * Set through setContent but read through getInnerContent; no getContent exists.
     */
    private String            m_content;
    private boolean           m_confidential;
    private boolean           m_has_confidential;
    private int               m_severity;
    /**
     * Backs both getIdentifier and setIdentifier despite the spelling of the field name.
     */
    private String            m_identifer;
    private boolean           m_has_identifier;
    private boolean			  m_allowOnChange;
    private boolean           m_has_allowOnChange;
    private String			  m_hash;
    

    /**
     * Clears only the presence flag, so getId still returns the last value that was set.
     */
    public void deleteId() {
        m_has_id = false;
    }

    public void deleteType() {
        m_has_type = false;
    }

    public void deleteAllowOnChange() {
    	m_has_allowOnChange = false;
    }

    public void deleteConfidential() {
        m_has_confidential = false;
    }

    public void deleteIdentifier() {
        m_has_identifier = false;
    }

    //--------------------------------------------------------------------
    // GETTERS
    //--------------------------------------------------------------------
    public int     getId() {
        return m_id;
    }

    public String  getName() {
        return m_name;
    }

    public int     getType() {
        return m_type;
    }

    public boolean getAllowOnChange() {
    	return m_allowOnChange;
    }
    
    public int getSeverity() {
        return m_severity;
    }

    public String  getIdentifier() {
        return m_identifer;
    }
    
    public String getInnerContent() {
        return m_content;
    }

    public String getHash() {
    	return m_hash;
    }
    
    public boolean getConfidential() {
        return m_confidential;
    }
    //--------------------------------------------------------------------
    // HAS METHODS
    //--------------------------------------------------------------------
    public boolean hasId() {
        return m_has_id;
    }

    public boolean hasType() {
        return m_has_type;
    }

    public boolean hasAllowOnChange() {
    	return m_has_allowOnChange;
    }
    
    public boolean hasConfidential() {
        return m_has_confidential;
    }

    public boolean hasIdentifier() {
        return m_has_identifier;
    }

    //--------------------------------------------------------------------
    // SETTERS
    //--------------------------------------------------------------------
    public void setId(int id) {
        m_id = id;
        m_has_id = true;
    }

    public void setName(String name) {
        m_name = name;
    }

    public void setType(int type) {
        m_type = type;
        m_has_type = true;
    }

    public void setAllowOnChange(boolean b) {
    	m_allowOnChange = b;
    	m_has_allowOnChange = true;
    }
    
    public void setSeverity(int severity) {
        m_severity = severity;
    }

    public void setIdentifier(String identifier) {
        m_identifer = identifier;
        m_has_identifier = true;
    }

    /**
     * Unlike most setters here, this sets no presence flag; content, name, severity and hash are
     * always treated as present.
     */
    public void setContent(String content) {
        m_content = content;
    }

    public void setHash(String hash) {
    	m_hash = hash; 
    }
    
    public void setConfidential(boolean confidential) {
        m_confidential = confidential;
        m_has_confidential = true;
    }

    @Override
    public void validate() throws ProtocolValidationException {
        // Names made only of whitespace are rejected too; for example, "  " trims to length 0.
        if (getName() == null || getName().trim().length() == 0) {
            throw new ProtocolValidationException("IntegrityRule.validate() - rule name can not be blank.");
        }    
    }
}
