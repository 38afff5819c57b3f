/*
 * Holds a list of report templates for API responses, serialized under the key "reportTemplates".
 */
package com.pelsavio.ds.api.base.reporttemplate.objects;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.pelsavio.ds.api.APIArrayList;

import java.util.List;

public class ReportTemplates extends APIArrayList<ReportTemplate> {

    /**
     * Adds one template and returns this list for chaining.
     */
    public ReportTemplates withReportTemplate(ReportTemplate reportTemplate) {
        this.add(reportTemplate);
        return this;
    }

    /**
     * Exposes the inherited objectList directly, so changes to it alter this collection.
     */
    @JsonProperty("reportTemplates")
    public List<ReportTemplate> list() {
        return objectList;
    }
}
