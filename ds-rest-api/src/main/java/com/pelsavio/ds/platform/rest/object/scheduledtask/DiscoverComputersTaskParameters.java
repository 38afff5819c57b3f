package com.pelsavio.ds.platform.rest.object.scheduledtask;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Parameters for a computer discovery task. The address fields are plain strings kept exactly as
 * given. Nothing here parses them, checks their form, or checks that they match the chosen search
 * type.
 */
@XmlRootElement(name = "DiscoverComputersTaskParameters")
public class DiscoverComputersTaskParameters implements ITaskParameters
{
    // type
    private SearchType searchType;

    /**
     * Gets the type of the DiscoverComputersTaskParameters.
     * <p>
     * It may be null if :
     * <ul>
     *   <li>The element is not present.</li>
     *   <li>The element is explicitly set as "null".</li>
     * </ul>
     */
    @XmlElement(required = false)
    public SearchType getType() {
        return this.searchType;
    }
    private void setType(SearchType searchType) {
        this.searchType = searchType;
    }
    /**
     * Sets the type of the DiscoverComputersTaskParameters.
     */
    public void setSearchType(SearchType searchType) {
        this.searchType = searchType;
    }
    /**
     * Sets the type of the DiscoverComputersTaskParameters.
     */
    public DiscoverComputersTaskParameters withSearchType(SearchType searchType) {
        this.searchType = searchType;
        return this;
    }
    // ip
    private String ip;

    /**
     * Gets the ip of the DiscoverComputersTaskParameters.
     * <p>
     * It may be null if :
     * <ul>
     *   <li>The element is not present.</li>
     *   <li>The element is explicitly set as "null".</li>
     * </ul>
     */
    @XmlElement(required = false)
    public String getIP() {
        return this.ip;
    }
    /**
     * Sets the ip of the DiscoverComputersTaskParameters.
     */
    public void setIP(String ip) {
        this.ip = ip;
    }
    /**
     * Sets the ip of the DiscoverComputersTaskParameters.
     */
    public DiscoverComputersTaskParameters withIP(String ip) {
        this.ip = ip;
        return this;
    }
    // ipMask
    private String ipMask;

    /**
     * Gets the ipMask of the DiscoverComputersTaskParameters.
     * <p>
     * It may be null if :
     * <ul>
     *   <li>The element is not present.</li>
     *   <li>The element is explicitly set as "null".</li>
     * </ul>
     */
    @XmlElement(required = false)
    public String getIPMask() {
        return this.ipMask;
    }
    /**
     * Sets the ipMask of the DiscoverComputersTaskParameters.
     */
    public void setIPMask(String ipMask) {
        this.ipMask = ipMask;
    }
    /**
     * Sets the ipMask of the DiscoverComputersTaskParameters.
     */
    public DiscoverComputersTaskParameters withIPMask(String ipMask) {
        this.ipMask = ipMask;
        return this;
    }
    // ipRangeLow
    private String ipRangeLow;

    /**
     * Gets the ipRangeLow of the DiscoverComputersTaskParameters.
     * <p>
     * It may be null if :
     * <ul>
     *   <li>The element is not present.</li>
     *   <li>The element is explicitly set as "null".</li>
     * </ul>
     */
    @XmlElement(required = false)
    public String getIPRangeLow() {
        return this.ipRangeLow;
    }
    /**
     * Sets the ipRangeLow of the DiscoverComputersTaskParameters.
     */
    public void setIPRangeLow(String ipRangeLow) {
        this.ipRangeLow = ipRangeLow;
    }
    /**
     * Sets the ipRangeLow of the DiscoverComputersTaskParameters.
     */
    public DiscoverComputersTaskParameters withIPRangeLow(String ipRangeLow) {
        this.ipRangeLow = ipRangeLow;
        return this;
    }
    // ipRangeHigh
    private String ipRangeHigh;

    /**
     * Gets the ipRangeHigh of the DiscoverComputersTaskParameters.
     * <p>
     * It may be null if :
     * <ul>
     *   <li>The element is not present.</li>
     *   <li>The element is explicitly set as "null".</li>
     * </ul>
     */
    @XmlElement(required = false)
    public String getIPRangeHigh() {
        return this.ipRangeHigh;
    }
    /**
     * Sets the ipRangeHigh of the DiscoverComputersTaskParameters.
     */
    public void setIPRangeHigh(String ipRangeHigh) {
        this.ipRangeHigh = ipRangeHigh;
    }
    /**
     * Sets the ipRangeHigh of the DiscoverComputersTaskParameters.
     */
    public DiscoverComputersTaskParameters withIPRangeHigh(String ipRangeHigh) {
        this.ipRangeHigh = ipRangeHigh;
        return this;
    }
    // scanDiscoveredComputers
    private Boolean scanDiscoveredComputers;

    /**
     * Gets the scanDiscoveredComputers of the DiscoverComputersTaskParameters.
     * <p>
     * It may be null if :
     * <ul>
     *   <li>The element is not present.</li>
     *   <li>The element is explicitly set as "null".</li>
     * </ul>
     */
    @XmlElement(required = false)
    public Boolean isScanDiscoveredComputers() {
        return this.scanDiscoveredComputers;
    }
    /**
     * Sets the scanDiscoveredComputers of the DiscoverComputersTaskParameters.
     */
    public void setScanDiscoveredComputers(Boolean scanDiscoveredComputers) {
        this.scanDiscoveredComputers = scanDiscoveredComputers;
    }
    /**
     * Sets the scanDiscoveredComputers of the DiscoverComputersTaskParameters.
     */
    public DiscoverComputersTaskParameters withScanDiscoveredComputers(Boolean scanDiscoveredComputers) {
        this.scanDiscoveredComputers = scanDiscoveredComputers;
        return this;
    }
    // resolveIPs
    private Boolean resolveIPs;

    /**
     * Gets the resolveIPs of the DiscoverComputersTaskParameters.
     * <p>
     * It may be null if :
     * <ul>
     *   <li>The element is not present.</li>
     *   <li>The element is explicitly set as "null".</li>
     * </ul>
     */
    @XmlElement(required = false)
    public Boolean isResolveIPs() {
        return this.resolveIPs;
    }
    /**
     * Sets the resolveIPs of the DiscoverComputersTaskParameters.
     */
    public void setResolveIPs(Boolean resolveIPs) {
        this.resolveIPs = resolveIPs;
    }
    /**
     * Sets the resolveIPs of the DiscoverComputersTaskParameters.
     */
    public DiscoverComputersTaskParameters withResolveIPs(Boolean resolveIPs) {
        this.resolveIPs = resolveIPs;
        return this;
    }
    // hostGroupID
    private Integer hostGroupID;

    /**
     * Gets the hostGroupID of the DiscoverComputersTaskParameters.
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
     * Sets the hostGroupID of the DiscoverComputersTaskParameters.
     */
    public void setHostGroupID(Integer hostGroupID) {
        this.hostGroupID = hostGroupID;
    }
    /**
     * Sets the hostGroupID of the DiscoverComputersTaskParameters.
     */
    public DiscoverComputersTaskParameters withHostGroupID(Integer hostGroupID) {
        this.hostGroupID = hostGroupID;
        return this;
    }

    /**
     * searchType (SearchType)
     */
    @XmlEnum
    public static enum SearchType {
        /**
         * The codes start at 1 and there is no constant for 0, so forValue(0) throws.
         */
        @XmlEnumValue("range")
        RANGE(1),
        @XmlEnumValue("masked-ip")
        MASKED_IP(2);

        private final int value;
        private SearchType(int value) { this.value = value; }
        public int getValue() { return value; }

        /**
         * This is a linear search by code. An unknown code throws IllegalArgumentException with
         * the message "Type: " plus the code.
         */
        public static SearchType forValue(int value) {
            for (SearchType element : values()) {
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
        strBldr.append("DiscoverComputersTaskParameters").append("\n");
        // Each field goes on its own line. Enums print their constant name, such as MASKED_IP
        // rather than "masked-ip". Null fields print "null".
        strBldr.append("searchType = ").append(this.searchType).append("\n");
        strBldr.append("ip = ").append(this.ip).append("\n");
        strBldr.append("ipMask = ").append(this.ipMask).append("\n");
        strBldr.append("ipRangeLow = ").append(this.ipRangeLow).append("\n");
        strBldr.append("ipRangeHigh = ").append(this.ipRangeHigh).append("\n");
        strBldr.append("scanDiscoveredComputers = ").append(this.scanDiscoveredComputers).append("\n");
        strBldr.append("resolveIPs = ").append(this.resolveIPs).append("\n");
        // The last line has no trailing newline, like the other toString methods here.
        strBldr.append("hostGroupID = ").append(this.hostGroupID);
        return strBldr.toString();
    }
}
