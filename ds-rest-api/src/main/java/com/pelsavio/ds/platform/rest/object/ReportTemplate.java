/*
 * Describes one report template for JAXB binding: its ID and name, three nullable flags for which
 * filters it accepts, and the output formats it supports. Setters and with-methods fill it in;
 * supportedFormats starts as an empty ArrayList so addSupportedFormat can append from the start,
 * while the varargs withSupportedFormats copies into a new list. toString renders each field on
 * its own line. Format ties each XML name to an integer code from 0 to 6, which forValue maps back
 * to a constant.
 */
package com.pelsavio.ds.platform.rest.object;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "ReportTemplate")
public class ReportTemplate {

    private Integer id;
    private String name;
    /**
     * Boolean wrappers, so each of these three flags has three states: true, false, or null when
     * never set.
     */
    private Boolean timeFilterSupported;
    private Boolean hostFilterSupported;
    private Boolean tagFilterSupported;
    private List<Format> supportedFormats = new ArrayList<Format>();

    @XmlElement(required = false)
    public Integer getID() {
        return id;
    }

    public void setID(Integer id) {
        this.id = id;
    }

    public ReportTemplate withID(Integer id) {
        this.id = id;
        return this;
    }

    @XmlElement(required = false)
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public ReportTemplate withName(String name) {
        this.name = name;
        return this;
    }

    @XmlElement(required = false)
    public Boolean isTimeFilterSupported() {
        return timeFilterSupported;
    }

    public void setTimeFilterSupported(Boolean isTimeFilterSupported) {
        this.timeFilterSupported = isTimeFilterSupported;
    }

    public ReportTemplate withTimeFilterSupported(Boolean isTimeFilterSupported) {
        this.timeFilterSupported = isTimeFilterSupported;
        return this;
    }

    @XmlElement(required = false)
    public Boolean isHostFilterSupported() {
        return hostFilterSupported;
    }

    public void setHostFilterSupported(Boolean hostFilterSupported) {
        this.hostFilterSupported = hostFilterSupported;
    }

    public ReportTemplate withHostFilterSupported(Boolean hostFilterSupported) {
        this.hostFilterSupported = hostFilterSupported;
        return this;
    }

    @XmlElement(required = false)
    public Boolean isTagFilterSupported() {
        return tagFilterSupported;
    }

    public void setTagFilterSupported(Boolean isTagFilterSupported) {
        this.tagFilterSupported = isTagFilterSupported;
    }

    public ReportTemplate withTagFilterSupported(Boolean isTagFilterSupported) {
        this.tagFilterSupported = isTagFilterSupported;
        return this;
    }

    @XmlElement(required = false)
    public List<Format> getSupportedFormats() {
        return supportedFormats;
    }

    /**
     * Stores the caller's list as passed, so later addSupportedFormat calls append into that list,
     * and a null list makes them throw NullPointerException.
     */
    public void setSupportedFormats(List<Format> supportedFormats) {
        this.supportedFormats = supportedFormats;
    }

    public ReportTemplate withSupportedFormats(List<Format> supportedFormats) {
        this.supportedFormats = supportedFormats;
        return this;
    }

    public ReportTemplate withSupportedFormats(Format... supportedFormats) {
        // copied so that addSupportedFormat can still append
        this.supportedFormats = new ArrayList<Format>(Arrays.asList(supportedFormats));
        return this;
    }

    public ReportTemplate addSupportedFormat(Format supportedFormat) {
        this.supportedFormats.add(supportedFormat);
        return this;
    }

    /**
     * Builds a multi-line listing with no trailing newline; unset fields print as null, and
     * formats print through List.toString. For a template with id 4, no flags set and formats PDF
     * then CSV, the last two lines read "tagFilterSupported = null" and "supportedFormats = [PDF,
     * CSV]".
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("ReportTemplate\n");
        builder.append("id = ").append(id).append("\n");
        builder.append("name = ").append(name).append("\n");
        builder.append("timeFilterSupported = ").append(timeFilterSupported).append("\n");
        builder.append("hostFilterSupported = ").append(hostFilterSupported).append("\n");
        builder.append("tagFilterSupported = ").append(tagFilterSupported).append("\n");
        builder.append("supportedFormats = ").append(supportedFormats);
        return builder.toString();
    }

    @XmlEnum(String.class)
    public static enum Format {
        @XmlEnumValue("pdf")
        PDF(0x0),

        @XmlEnumValue("csv")
        CSV(0x1),

        @XmlEnumValue("html")
        HTML(0x2),

        @XmlEnumValue("plaintext")
        PLAINTEXT(0x3),

        @XmlEnumValue("rtf")
        RTF(0x4),

        @XmlEnumValue("xls")
        XLS(0x5),

        @XmlEnumValue("xml")
        XML(0x6);

        /**
         * An integer code kept apart from the XML name; XLS, for example, is "xls" in XML and 5
         * here.
         */
        private final int value;

        private Format(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Looks up by integer code; it is named forValue, unlike the fromValue lookups elsewhere.
         * forValue(2) gives HTML, and forValue(7) throws IllegalArgumentException with message
         * "7".
         */
        public static Format forValue(int value) {
            for (Format format : Format.values()) {
                if (format.value == value) {
                    return format;
                }
            }
            throw new IllegalArgumentException(String.valueOf(value));
        }
    }
}
