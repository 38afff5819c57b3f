package com.pelsavio.ds.network.core.protocol.objects;

import com.pelsavio.ds.platform.objects.protocol.ProtocolObject;
import com.pelsavio.ds.platform.objects.protocol.ProtocolValidationException;

/**
 * Class RuleContext.
 */
public class RuleContext extends ProtocolObject {

    // RuleContext Id property
    private int m_id;
    /**
     * The flag records whether Id was set, since 0 is also a valid id. Only setId raises it and
     * only deleteId clears it.
     */
    private boolean m_has_id;

    // RuleContext Name property
    private String m_name;

    // RuleContext OnDomainStatus property
    private int m_onDomainStatus;

    // RuleContext RuleCode property
    private String m_ruleCode;
    /**
     * Set by setRuleCode even when the code passed is null.
     */
    private boolean m_has_ruleCode;

    // RuleContext OnLockedInterface property
    private boolean m_OnLockedInterface;

    /**
     * Get the value of Id.
     * 
     * @return The value of Id.
     */
    public int getId() {
        return m_id;
    }

    /**
     * Set the value of Id.
     * 
     * @param id
     *            The value of the parameter.
     */
    public void setId(int id) {
        this.m_id = id;
        this.m_has_id = true;
    }

    /**
     * Check if Id is defined.
     * 
     * @return True if Id is defined.
     */
    public boolean hasId() {
        return (m_has_id);
    }

    /**
     * Delete Id.
     */
    public void deleteId() {
        // Only the flag is cleared. getId still returns the last value set.
        this.m_has_id = false;
    }

    /**
     * Get the value of RuleCode.
     * 
     * @return The value of RuleCode.
     */
    public String getRuleCode() {
        return m_ruleCode;
    }

    /**
     * Set the value of RuleCode.
     * 
     * @param ruleCode
     *            The value of the parameter.
     */
    public void setRuleCode(String ruleCode) {
        this.m_has_ruleCode = true;
        this.m_ruleCode = ruleCode;
    }

    /**
     * Check if RuleCode is defined.
     * 
     * @return True if RuleCode is defined.
     */
    public boolean hasRuleCode() {
        return (m_has_ruleCode);
    }

    /**
     * Get the value of Name.
     * 
     * @return The value of Name.
     */
    public String getName() {
        return m_name;
    }

    /**
     * Set the value of Name.
     * 
     * @param name
     *            The value of the parameter.
     */
    public void setName(String name) {
        // Name and OnDomainStatus carry no defined flag. Their presence is known only by value.
        this.m_name = name;
    }

    /**
     * Get the value of OnDomainStatus.
     * 
     * @return The value of OnDomainStatus.
     */
    public int getOnDomainStatus() {
        return m_onDomainStatus;
    }

    /**
     * Set the value of OnDomainStatus.
     * 
     * @param onDomainStatus
     *            The value of the parameter.
     */
    public void setOnDomainStatus(int onDomainStatus) {
        this.m_onDomainStatus = onDomainStatus;
    }

    /**
     * Get the value of OnLockedInterface.
     * 
     * @return The value of OnLockedInterface.
     */
    public boolean getOnLockedInterface() {
        return m_OnLockedInterface;
    }

    /**
     * Set the value of OnLockedInterface.
     * 
     * @param onLockedInterface
     *            The value of the parameter.
     */
    public void setOnLockedInterface(boolean onLockedInterface) {
        this.m_OnLockedInterface = onLockedInterface;
    }

    /**
     * Validate that the name is not blank.
     */
    public void validate() throws ProtocolValidationException {

        // Null, empty and whitespace-only names are rejected. No other field is checked here.
        if (getName() == null || getName().trim().length() == 0) {
            throw new ProtocolValidationException("RuleContext.validate() - Name can not be blank");
        }

    }

}
