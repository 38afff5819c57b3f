/*
 * Models one report template as the API returns it: ID, localized name and description, three
 * filter-support flags and the list of output formats. Every field is marked read-only for JSON
 * and Swagger, so deserialization ignores these values. The nested Format enum links each JSON
 * format name to its integer type value, and forValue turns stored numbers back into constants.
 * Each field has a getter, a setter and a chaining "with" method that returns this.
 */
package com.pelsavio.ds.api.base.reporttemplate.objects;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonRootName;
import com.dranotix.manager.core.reports.ReportUtilities;
import com.pelsavio.ds.api.APIEnum;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@JsonRootName(value = "ReportTemplate")
@ApiModel(description = "Details of a report template.")
public class ReportTemplate {

    public enum Format implements APIEnum {
        @JsonProperty("pdf")
        PDF(ReportUtilities.ReportFormat.PDF.getTypeValue()),
        @JsonProperty("csv")
        CSV(ReportUtilities.ReportFormat.CSV.getTypeValue()),
        @JsonProperty("html")
        HTML(ReportUtilities.ReportFormat.HTML.getTypeValue()),
        @JsonProperty("plaintext")
        PLAINTEXT(ReportUtilities.ReportFormat.PLAINTEXT.getTypeValue()),
        @JsonProperty("rtf")
        RTF(ReportUtilities.ReportFormat.RTF.getTypeValue()),
        @JsonProperty("xls")
        XLS(ReportUtilities.ReportFormat.XLS.getTypeValue()),
        @JsonProperty("xml")
        XML(ReportUtilities.ReportFormat.XML.getTypeValue());

        private final int value;

        private Format(int value) {
            this.value = value;
        }

        @Override
        public int getValue() {
            return value;
        }

        /**
         * Scans the constants in declaration order and returns the first whose value matches.
         */
        public static Format forValue(int value) {
            for (Format t : Format.values()) {
                if (t.value == value) {
                    return t;
                }
            }
            // An unknown value throws, with the number itself as the message.
            throw new IllegalArgumentException(String.valueOf(value));
        }
    }

    /**
     * Serialized under the key "ID" instead of the field name.
     */
    @JsonProperty(value = "ID", access = JsonProperty.Access.READ_ONLY)
    @ApiModelProperty(value = "ID of the report template. Searchable as ID.", accessMode = ApiModelProperty.AccessMode.READ_ONLY)
    private Integer id;

    @JsonProperty(access = JsonProperty.Access.READ_ONLY)
    @ApiModelProperty(value = "Name of the report template.", accessMode = ApiModelProperty.AccessMode.READ_ONLY)
    private String name;

    @JsonProperty(access = JsonProperty.Access.READ_ONLY)
    @ApiModelProperty(value = "Description of the report template.", accessMode = ApiModelProperty.AccessMode.READ_ONLY)
    private String description;

    /**
     * Filled from the template's PeriodFilter column; searches refer to it by this field name.
     */
    @JsonProperty(access = JsonProperty.Access.READ_ONLY)
    @ApiModelProperty(value = "Flag indicating whether or not the report template supports a time filter. Searchable as Boolean.",
        accessMode = ApiModelProperty.AccessMode.READ_ONLY)
    private Boolean timeFilterSupported;

    /**
     * Filled from the HostFilter column.
     */
    @JsonProperty(access = JsonProperty.Access.READ_ONLY)
    @ApiModelProperty(value = "Flag indicating whether or not the report template supports a computer filter. Searchable as Boolean.",
        accessMode = ApiModelProperty.AccessMode.READ_ONLY)
    private Boolean computerFilterSupported;

    /**
     * Filled from the TagFilter column.
     */
    @JsonProperty(access = JsonProperty.Access.READ_ONLY)
    @ApiModelProperty(value = "Flag indicating whether or not the report template supports a tag filter. Searchable as Boolean.",
        accessMode = ApiModelProperty.AccessMode.READ_ONLY)
    private Boolean tagFilterSupported;

    /**
     * Starts as an empty growable list so withSupportedFormat can append to it straight away.
     */
    @JsonProperty(access = JsonProperty.Access.READ_ONLY)
    @ApiModelProperty(value = "List of supported report formats.", accessMode = ApiModelProperty.AccessMode.READ_ONLY)
    private List<Format> supportedFormats = new ArrayList<>();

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

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public ReportTemplate withDescription(String description) {
        this.description = description;
        return this;
    }

    /**
     * Returns the boxed value, so the result is null until a value is set.
     */
    public Boolean isTimeFilterSupported() {
        return timeFilterSupported;
    }

    public void setTimeFilterSupported(Boolean timeFilterSupported) {
        this.timeFilterSupported = timeFilterSupported;
    }

    public ReportTemplate withTimeFilterSupported(Boolean timeFilterSupported) {
        this.timeFilterSupported = timeFilterSupported;
        return this;
    }

    public Boolean isComputerFilterSupported() {
        return computerFilterSupported;
    }

    public void setComputerFilterSupported(Boolean computerFilterSupported) {
        this.computerFilterSupported = computerFilterSupported;
    }

    public ReportTemplate withComputerFilterSupported(Boolean computerFilterSupported) {
        this.computerFilterSupported = computerFilterSupported;
        return this;
    }

    public Boolean isTagFilterSupported() {
        return tagFilterSupported;
    }

    public void setTagFilterSupported(Boolean tagFilterSupported) {
        this.tagFilterSupported = tagFilterSupported;
    }

    public ReportTemplate withTagFilterSupported(Boolean tagFilterSupported) {
        this.tagFilterSupported = tagFilterSupported;
        return this;
    }

    public List<Format> getSupportedFormats() {
        return supportedFormats;
    }

    /**
     * Keeps the given list itself, so later changes to that list show up here.
     */
    public void setSupportedFormats(List<Format> supportedFormats) {
        this.supportedFormats = supportedFormats;
    }

    public ReportTemplate withSupportedFormats(List<Format> supportedFormats) {
        this.supportedFormats = supportedFormats;
        return this;
    }

    /**
     * Arrays.asList gives a fixed-size list backed by the array, so a later withSupportedFormat
     * call on this object throws UnsupportedOperationException.
     */
    public ReportTemplate withSupportedFormats(Format... supportedFormats) {
        this.supportedFormats = Arrays.asList(supportedFormats);
        return this;
    }

    /**
     * Appends without checking for duplicates; convert calls this once per stored format number.
     */
    public ReportTemplate withSupportedFormat(Format supportedFormat) {
        this.supportedFormats.add(supportedFormat);
        return this;
    }
}
