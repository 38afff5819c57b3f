package com.pelsavio.ds.platform.rest.object.scheduledtask;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Selects which computers a task applies to. The flags on Type tell which of the four ID fields
 * the chosen type uses.
 */
@XmlRootElement(name = "HostFilter")
public class HostFilter
{
    // type
    private Type type;

    /**
     * Gets the type of the HostFilter.
     * <p>
     * It may be null if :
     * <ul>
     *   <li>The element is not present.</li>
     *   <li>The element is explicitly set as "null".</li>
     * </ul>
     */
    @XmlElement(required = false)
    public Type getType() {
        return this.type;
    }
    /**
     * Sets the type of the HostFilter.
     */
    public void setType(Type type) {
        this.type = type;
    }
    /**
     * Sets the type of the HostFilter.
     */
    public HostFilter withType(Type type) {
        this.type = type;
        return this;
    }
    // hostID
    private Integer hostID;

    /**
     * Gets the hostID of the HostFilter.
     * <p>
     * It may be null if :
     * <ul>
     *   <li>The element is not present.</li>
     *   <li>The element is explicitly set as "null".</li>
     * </ul>
     */
    @XmlElement(required = false)
    public Integer getHostID() {
        return this.hostID;
    }
    /**
     * Sets the hostID of the HostFilter.
     */
    public void setHostID(Integer hostID) {
        this.hostID = hostID;
    }
    /**
     * Sets the hostID of the HostFilter.
     */
    public HostFilter withHostID(Integer hostID) {
        this.hostID = hostID;
        return this;
    }
    // hostGroupID
    private Integer hostGroupID;

    /**
     * Gets the hostGroupID of the HostFilter.
     * <p>
     * It may be null if :
     * <ul>
     *   <li>The element is not present.</li>
     *   <li>The element is explicitly set as "null".</li>
     * </ul>
     */
    @XmlElement(required = false)
    public Integer getHostGroupID() {
        return this.hostGroupID;
    }
    /**
     * Sets the hostGroupID of the HostFilter.
     */
    public void setHostGroupID(Integer hostGroupID) {
        this.hostGroupID = hostGroupID;
    }
    /**
     * Sets the hostGroupID of the HostFilter.
     */
    public HostFilter withHostGroupID(Integer hostGroupID) {
        this.hostGroupID = hostGroupID;
        return this;
    }
    // policyID
    private Integer policyID;

    /**
     * Gets the policyID of the HostFilter.
     * <p>
     * It may be null if :
     * <ul>
     *   <li>The element is not present.</li>
     *   <li>The element is explicitly set as "null".</li>
     * </ul>
     */
    @XmlElement(required = false)
    public Integer getPolicyID() {
        return this.policyID;
    }
    /**
     * Sets the policyID of the HostFilter.
     */
    public void setPolicyID(Integer policyID) {
        this.policyID = policyID;
    }
    /**
     * Sets the policyID of the HostFilter.
     */
    public HostFilter withPolicyID(Integer policyID) {
        this.policyID = policyID;
        return this;
    }
    // smartFolderID
    private Long smartFolderID;

    /**
     * Gets the smartFolderID of the HostFilter.
     * <p>
     * It may be null if :
     * <ul>
     *   <li>The element is not present.</li>
     *   <li>The element is explicitly set as "null".</li>
     * </ul>
     */
    @XmlElement(required = false)
    public Long getSmartFolderID() {
        return this.smartFolderID;
    }
    /**
     * Sets the smartFolderID of the HostFilter.
     */
    public void setSmartFolderID(Long smartFolderID) {
        this.smartFolderID = smartFolderID;
    }
    /**
     * Sets the smartFolderID of the HostFilter.
     */
    public HostFilter withSmartFolderID(Long smartFolderID) {
        this.smartFolderID = smartFolderID;
        return this;
    }

    /**
     * type (Type)
     */
    @XmlEnum
    public static enum Type {
        /**
         * Each constant is (code, usesHostID, usesHostGroupID, usesPolicyID, usesSmartFolderID).
         * At most one flag is true.
         */
        @XmlEnumValue("host")
        HOST(3, true, false, false, false),
        /**
         * ALL_HOSTS sets no flag, so it uses none of the ID fields. The codes are not in
         * declaration order and skip 4 and 6, so forValue(4) and forValue(6) throw.
         */
        @XmlEnumValue("all-hosts")
        ALL_HOSTS(0, false, false, false, false),
        @XmlEnumValue("hosts-in-hostgroup")
        HOSTS_IN_HOSTGROUP(1, false, true, false, false),
        /**
         * This uses the host group ID, like HOSTS_IN_HOSTGROUP. The XML text reads "or-subgroup"
         * while the constant name says AND_ALL_SUBGROUPS. Only the XML text is written to and read
         * from XML.
         */
        @XmlEnumValue("hosts-in-group-or-subgroup")
        HOSTS_IN_GROUP_AND_ALL_SUBGROUPS(5, false, true, false, false),
        @XmlEnumValue("hosts-using-policy")
        HOSTS_USING_POLICY(2, false, false, true, false),
        /**
         * This uses the policy ID, like HOSTS_USING_POLICY. Only the code and the XML text differ.
         */
        @XmlEnumValue("hosts-using-policy-or-descendant")
        HOSTS_USING_POLICY_OR_DESCENDANT(7, false, false, true, false),
        @XmlEnumValue("hosts-in-smart-folder")
        HOSTS_IN_SMART_FOLDER(8, false, false, false, true);

        private final int value;
        private final boolean usesHostID;
        private final boolean usesHostGroupID;
        private final boolean usesPolicyID;
        private final boolean usesSmartFolderID;
        private Type(int value, boolean usesHostID, boolean usesHostGroupID, boolean usesPolicyID, boolean usesSmartFolderID) {
            this.value = value;
            this.usesHostID = usesHostID;
            this.usesHostGroupID = usesHostGroupID;
            this.usesPolicyID = usesPolicyID;
            this.usesSmartFolderID = usesSmartFolderID;
        }
        public int getValue() { return value; }
        public boolean usesHostID() { return usesHostID; }
        public boolean usesHostGroupID() { return usesHostGroupID; }
        public boolean usesPolicyID() { return usesPolicyID; }
        public boolean usesSmartFolderID() { return usesSmartFolderID; }

        /**
         * Lookup is by code, not ordinal. An unknown code throws IllegalArgumentException with the
         * message "Type: " plus the code.
         */
        public static Type forValue(int value) {
            for (Type element : values()) {
                if (element.getValue() == value) {
                    return element;
                }
            }
            throw new IllegalArgumentException("Type: " + value);
        }
    }

    @Override
    public String toString() {
        StringBuilder strBldr = new StringBuilder();
        strBldr.append("HostFilter").append("\n");
        // The enum prints its constant name, such as HOSTS_IN_HOSTGROUP, not the XML text.
        strBldr.append("type = ").append(this.type).append("\n");
        strBldr.append("hostID = ").append(this.hostID).append("\n");
        strBldr.append("hostGroupID = ").append(this.hostGroupID).append("\n");
        strBldr.append("policyID = ").append(this.policyID).append("\n");
        strBldr.append("smartFolderID = ").append(this.smartFolderID);
        return strBldr.toString();
    }
}
