/*
 * Collects report templates for a list call. The list starts as an empty ArrayList, so
 * addReportTemplate works on a fresh instance and returns this object so calls chain.
 */
package com.pelsavio.ds.platform.rest.object;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "ListReportTemplatesResponse")
public class ListReportTemplatesResponse {

    /**
     * A list passed to setReportTemplates or withReportTemplates(List) is stored as passed. Later
     * adds then go into the caller's list, fail if that list cannot grow, and throw
     * NullPointerException if it is null.
     */
    private List<ReportTemplate> reportTemplates = new ArrayList<ReportTemplate>();

    @XmlElement(required = false)
    public List<ReportTemplate> getReportTemplates() {
        return reportTemplates;
    }

    public void setReportTemplates(List<ReportTemplate> reportTemplates) {
        this.reportTemplates = reportTemplates;
    }

    public ListReportTemplatesResponse withReportTemplates(List<ReportTemplate> reportTemplates) {
        this.reportTemplates = reportTemplates;
        return this;
    }

    public ListReportTemplatesResponse withReportTemplates(ReportTemplate... reportTemplates) {
        // copied so that addReportTemplate can still append
        this.reportTemplates = new ArrayList<ReportTemplate>(Arrays.asList(reportTemplates));
        return this;
    }

    public ListReportTemplatesResponse addReportTemplate(ReportTemplate reportTemplate) {
        this.reportTemplates.add(reportTemplate);
        return this;
    }
}
