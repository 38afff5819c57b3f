/*
 * Holds the settings for a generate-report scheduled task: a report template ID, an output format,
 * a classification, and the recipients, time range, tag filter and computer filter objects. The
 * Classification enum gets its int codes from ReportUtilities.ReportClassification, so its JSON
 * names map onto the classification codes that report code uses. Every field is a nullable
 * reference that stays null until set. Setters and with-methods mutate this instance, and the
 * with-methods return it for chaining.
 */
package com.pelsavio.ds.api.base.scheduledtask.objects;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonRootName;
import com.dranotix.manager.core.reports.ReportUtilities;
import com.pelsavio.ds.api.APIEnum;
import com.pelsavio.ds.api.base.reporttemplate.objects.ReportTemplate;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(description = "Controls the behavior of a scheduled task of type generate-report.")
@JsonRootName("GenerateReportTaskParameters")
public class GenerateReportTaskParameters {

	// Report Template ID 
	@ApiModelProperty(value = "Report template identifier.")
	private Integer reportTemplateID;

	/**
	 * Uses the Format type nested in ReportTemplate rather than an enum of its own.
	 */
	@ApiModelProperty(value = "Report format.")
	private ReportTemplate.Format format;

	// Classification
	public enum Classification implements APIEnum {
		/**
		 * Each code is read from the matching ReportClassification constant when this enum loads,
		 * so changing those codes changes what getValue and forValue use here. The JSON names stay
		 * fixed.
		 */
		@JsonProperty("blank") BLANK(ReportUtilities.ReportClassification.Blank.getTypeValue()),
		@JsonProperty("topsecret") TOPSECRET(ReportUtilities.ReportClassification.TopSecret.getTypeValue()),
		@JsonProperty("secret") SECRET(ReportUtilities.ReportClassification.Secret.getTypeValue()),
		@JsonProperty("confidential") CONFIDENTIAL(ReportUtilities.ReportClassification.Confidential.getTypeValue()),
		@JsonProperty("official") OFFICIAL(ReportUtilities.ReportClassification.Official.getTypeValue()),
		@JsonProperty("les") LES(ReportUtilities.ReportClassification.LES.getTypeValue()),
		@JsonProperty("limited") LIMITED(ReportUtilities.ReportClassification.Limited.getTypeValue()),
		@JsonProperty("unclassified") UNCLASSIFIED(ReportUtilities.ReportClassification.Unclassified.getTypeValue()),
		@JsonProperty("internal") INTERNAL(ReportUtilities.ReportClassification.Internal.getTypeValue());
		
		private final int value;
		
		Classification(int value) { this.value = value; }
		
		/**
		 * Returns the int taken from ReportClassification, as the APIEnum interface requires.
		 */
		@Override
		public int getValue() {
			return value;
		}
		
		/**
		 * Returns the first constant in declaration order whose code matches. If two
		 * ReportClassification codes were equal, forValue would always give the earlier constant.
		 * An unmatched code throws IllegalArgumentException.
		 */
		public static Classification forValue(int value) {
			for (Classification t : Classification.values()) {
				if (t.value == value) {
					return t;
				}
			}
			throw new IllegalArgumentException("Classification: " + value);
		}
	}
	@ApiModelProperty(value = "Report classification.")
	private Classification classification;


	// Recipients
	private Recipients recipients;


	// Time Range
	private TimeRange timeRange;


	// Tag Filtering
	private TagFilter tagFilter;


	// Computer Filtering
	private ComputerFilter computerFilter;

	
	// Getters & Setters
	
	public Integer getReportTemplateID() {
		return reportTemplateID;
	}
	public void setReportTemplateID(Integer reportTemplateID) {
		this.reportTemplateID = reportTemplateID;
	}
	public GenerateReportTaskParameters withReportTemplateID(Integer reportTemplateID) {
		this.reportTemplateID = reportTemplateID;
		return this;
	}

	public ReportTemplate.Format getFormat() {
		return format;
	}
	public void setFormat(ReportTemplate.Format format) {
		this.format = format;
	}
	public GenerateReportTaskParameters withFormat(ReportTemplate.Format format) {
		this.format = format;
		return this;
	}
	
	public Classification getClassification() {
		return classification;
	}
	public void setClassification(Classification classification) {
		this.classification = classification;
	}
	public GenerateReportTaskParameters withClassification(Classification classification) {
		this.classification = classification;
		return this;
	}

	/**
	 * Returns the field as stored, which is null if it was never set.
	 */
	public Recipients getRecipients() {
		return recipients;
	}
	public void setRecipients(Recipients recipients) {
		this.recipients = recipients;
	}
	public GenerateReportTaskParameters withRecipients(Recipients recipients) {
		this.recipients = recipients;
		return this;
	}
	
	/**
	 * Returns the stored TimeRange, or null if it was never set.
	 */
	public TimeRange getTimeRange() {
		return timeRange;
	}
	public void setTimeRange(TimeRange timeRange) {
		this.timeRange = timeRange;
	}
	public GenerateReportTaskParameters withTimeRange(TimeRange timeRange) {
		this.timeRange = timeRange;
		return this;
	}
	
	public TagFilter getTagFilter() {
		return tagFilter;
	}
	public void setTagFilter(TagFilter tagFilter) {
		this.tagFilter = tagFilter;
	}
	public GenerateReportTaskParameters withTagFilter(TagFilter tagFilter) {
		this.tagFilter = tagFilter;
		return this;
	}

	/**
	 * Uses the same ComputerFilter type as the security-update task, so the type and ID rules
	 * there apply here as well.
	 */
	public ComputerFilter getComputerFilter() {
		return computerFilter;
	}
	public void setComputerFilter(ComputerFilter computerFilter) {
		this.computerFilter = computerFilter;
	}
	/**
	 * Stores the filter by reference, so later changes to that ComputerFilter object show up
	 * through this instance.
	 */
	public GenerateReportTaskParameters withComputerFilter(ComputerFilter computerFilter) {
		this.computerFilter = computerFilter;
		return this;
	}
}
