package com.pelsavio.ds.platform.rest.object.scheduledtask;

import com.pelsavio.ds.platform.rest.object.ReportTemplate;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Parameters for a report generation task: which report, its output format, a classification
 * level, recipients, a time range, and tag and host filters. Every element is optional and may be
 * null.
 */
@XmlRootElement(name = "GenerateReportTaskParameters")
public class GenerateReportTaskParameters implements ITaskParameters
{
    // reportID
    private Integer reportID;

    /**
     * Gets the reportID of the GenerateReportTaskParameters.
     * <p>
     * It may be null if :
     * <ul>
     *   <li>The element is not present.</li>
     *   <li>The element is explicitly set as "null".</li>
     * </ul>
     */
    @XmlElement(required = false)
    public Integer getReportID() {
        return this.reportID;
    }
    /**
     * Sets the reportID of the GenerateReportTaskParameters.
     */
    public void setReportID(Integer reportID) {
        this.reportID = reportID;
    }
    /**
     * Sets the reportID of the GenerateReportTaskParameters.
     */
    public GenerateReportTaskParameters withReportID(Integer reportID) {
        this.reportID = reportID;
        return this;
    }
    // format
    private ReportTemplate.Format format;

    /**
     * Gets the format of the GenerateReportTaskParameters.
     * <p>
     * It may be null if :
     * <ul>
     *   <li>The element is not present.</li>
     *   <li>The element is explicitly set as "null".</li>
     * </ul>
     */
    @XmlElement(required = false)
    public ReportTemplate.Format getFormat() {
        return this.format;
    }
    /**
     * Sets the format of the GenerateReportTaskParameters.
     */
    public void setFormat(ReportTemplate.Format format) {
        this.format = format;
    }
    /**
     * Sets the format of the GenerateReportTaskParameters.
     */
    public GenerateReportTaskParameters withFormat(ReportTemplate.Format format) {
        this.format = format;
        return this;
    }
    // classification
    private Classification classification;

    /**
     * Gets the classification of the GenerateReportTaskParameters.
     * <p>
     * It may be null if :
     * <ul>
     *   <li>The element is not present.</li>
     *   <li>The element is explicitly set as "null".</li>
     * </ul>
     */
    @XmlElement(required = false)
    public Classification getClassification() {
        return this.classification;
    }
    /**
     * Sets the classification of the GenerateReportTaskParameters.
     */
    public void setClassification(Classification classification) {
        this.classification = classification;
    }
    /**
     * Sets the classification of the GenerateReportTaskParameters.
     */
    public GenerateReportTaskParameters withClassification(Classification classification) {
        this.classification = classification;
        return this;
    }
    // recipients
    private Recipients recipients;

    /**
     * Gets the recipients of the GenerateReportTaskParameters.
     * <p>
     * It may be null if :
     * <ul>
     *   <li>The element is not present.</li>
     *   <li>The element is explicitly set as "null".</li>
     * </ul>
     */
    @XmlElement(required = false)
    public Recipients getRecipients() {
        return this.recipients;
    }
    /**
     * Sets the recipients of the GenerateReportTaskParameters.
     */
    public void setRecipients(Recipients recipients) {
        this.recipients = recipients;
    }
    /**
     * Sets the recipients of the GenerateReportTaskParameters.
     */
    public GenerateReportTaskParameters withRecipients(Recipients recipients) {
        this.recipients = recipients;
        return this;
    }
    // timeRange
    private TimeRange timeRange;

    /**
     * Gets the timeRange of the GenerateReportTaskParameters.
     * <p>
     * It may be null if :
     * <ul>
     *   <li>The element is not present.</li>
     *   <li>The element is explicitly set as "null".</li>
     * </ul>
     */
    @XmlElement(required = false)
    public TimeRange getTimeRange() {
        return this.timeRange;
    }
    /**
     * Sets the timeRange of the GenerateReportTaskParameters.
     */
    public void setTimeRange(TimeRange timeRange) {
        this.timeRange = timeRange;
    }
    /**
     * Sets the timeRange of the GenerateReportTaskParameters.
     */
    public GenerateReportTaskParameters withTimeRange(TimeRange timeRange) {
        this.timeRange = timeRange;
        return this;
    }
    // tagFilter
    private TagFilter tagFilter;

    /**
     * Gets the tagFilter of the GenerateReportTaskParameters.
     * <p>
     * It may be null if :
     * <ul>
     *   <li>The element is not present.</li>
     *   <li>The element is explicitly set as "null".</li>
     * </ul>
     */
    @XmlElement(required = false)
    public TagFilter getTagFilter() {
        return this.tagFilter;
    }
    /**
     * Sets the tagFilter of the GenerateReportTaskParameters.
     */
    public void setTagFilter(TagFilter tagFilter) {
        this.tagFilter = tagFilter;
    }
    /**
     * Sets the tagFilter of the GenerateReportTaskParameters.
     */
    public GenerateReportTaskParameters withTagFilter(TagFilter tagFilter) {
        this.tagFilter = tagFilter;
        return this;
    }
    // hostFilter
    private HostFilter hostFilter;

    /**
     * Gets the hostFilter of the GenerateReportTaskParameters.
     * <p>
     * It may be null if :
     * <ul>
     *   <li>The element is not present.</li>
     *   <li>The element is explicitly set as "null".</li>
     * </ul>
     */
    @XmlElement(required = false)
    public HostFilter getHostFilter() {
        return this.hostFilter;
    }
    /**
     * Sets the hostFilter of the GenerateReportTaskParameters.
     */
    public void setHostFilter(HostFilter hostFilter) {
        this.hostFilter = hostFilter;
    }
    /**
     * Sets the hostFilter of the GenerateReportTaskParameters.
     */
    public GenerateReportTaskParameters withHostFilter(HostFilter hostFilter) {
        this.hostFilter = hostFilter;
        return this;
    }

    /**
     * classification (Classification)
     */
    @XmlEnum
    public static enum Classification {
        /**
         * The codes run 0 to 8 in declaration order, with BLANK at 0. forValue still matches by
         * code, not by ordinal.
         */
        @XmlEnumValue("blank")
        BLANK(0),
        @XmlEnumValue("topsecret")
        TOPSECRET(1),
        @XmlEnumValue("secret")
        SECRET(2),
        @XmlEnumValue("confidential")
        CONFIDENTIAL(3),
        @XmlEnumValue("official")
        OFFICIAL(4),
        /**
         * The XML text is exactly "les", as written here. Renaming the constant alone does not
         * change what is read or written.
         */
        @XmlEnumValue("les")
        LES(5),
        @XmlEnumValue("limited")
        LIMITED(6),
        @XmlEnumValue("unclassified")
        UNCLASSIFIED(7),
        @XmlEnumValue("internal")
        INTERNAL(8);

        private final int value;
        private Classification(int value) { this.value = value; }
        public int getValue() { return value; }

        /**
         * Any code outside 0 to 8 throws IllegalArgumentException with the message
         * "Classification: " plus the code.
         */
        public static Classification forValue(int value) {
            for (Classification element : values()) {
                if (element.getValue() == value) {
                    return element;
                }
            }
            throw new IllegalArgumentException("Classification: " + value);
        }
    }

    @Override
    public String toString() {
        StringBuilder strBldr = new StringBuilder();
        strBldr.append("GenerateReportTaskParameters").append("\n");
        strBldr.append("reportID = ").append(this.reportID).append("\n");
        strBldr.append("format = ").append(this.format).append("\n");
        // The enum prints its constant name, e.g. TOPSECRET, not the XML text "topsecret".
        strBldr.append("classification = ").append(this.classification).append("\n");
        // Nested objects are null-checked, then embedded with their own multi-line toString
        // output.
        strBldr.append("recipients = ").append(this.recipients == null ? "null" : this.recipients.toString()).append("\n");
        strBldr.append("timeRange = ").append(this.timeRange == null ? "null" : this.timeRange.toString()).append("\n");
        strBldr.append("tagFilter = ").append(this.tagFilter == null ? "null" : this.tagFilter.toString()).append("\n");
        // The last line has no trailing newline.
        strBldr.append("hostFilter = ").append(this.hostFilter == null ? "null" : this.hostFilter.toString());
        return strBldr.toString();
    }
}
