/*
 * Lists the schedulable report templates for any authenticated session. It pages over template
 * metadata by ID, and the query itself keeps only rows marked Schedulable. Templates the caller
 * cannot see or lacks the right for are then dropped. Each remaining name is localized for the
 * caller's locale, and the comma-separated supported formats are parsed into Format values.
 */
package com.pelsavio.ds.platform.rest.impl;

import com.dranotix.commoncore.resources.ResourceManager;
import com.dranotix.manager.core.db.ReportTemplateMetadata;
import com.dranotix.manager.core.db.ReportTemplateMetadataPeer;
import com.dranotix.manager.core.reports.ReportUtilities;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.SchemaColumn;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.platform.objects.mt.T0Connection;
import com.pelsavio.ds.platform.objects.mt.UserContext;
import com.pelsavio.ds.platform.rest.api.IReportAPI;
import com.pelsavio.ds.platform.rest.object.ListReportTemplatesResponse;
import com.pelsavio.ds.platform.rest.object.ReportTemplate;

import java.util.List;
import java.util.stream.Collectors;

public class ReportAPI extends AuthorizedAPI implements IReportAPI {

    /**
     * Visibility and rights are applied in Java after the capped page is read, so a page can hold
     * fewer than maxItems templates.
     */
    @Override
    public ListReportTemplatesResponse listReportTemplates(String sessionID, Integer id, String op, Integer maxItems) throws Exception {
        UserContext context = authenticate(sessionID);

        try (T0Connection connection = context.beginT0Connection()) {
            // The ID column is looked up by name from the static schema table and then used as the
            // paging key.
            SchemaColumn column = ReportTemplateMetadata.getSchemaTableStatic().getSchemaColumn("ReportTemplateMetadataID");
            Criteria criteria = cappedPagingCriteria(column, op, id, maxItems, context);
            // Schedulable is added to the query criteria, unlike the visibility and rights checks
            // applied later in the stream.
            criteria.and(new Where("Schedulable", true));
            return new ListReportTemplatesResponse()
                    .withReportTemplates((List) ReportTemplateMetadataPeer.doStream(criteria, connection)
                            .filter(t -> t.isVisible(context) && ReportTemplateMetadataPeer.hasRight(t.getName(), context))
                            .map(t -> {
                                // Template names are resource keys, translated with a resource
                                // manager chosen for this template and the caller's locale.
                                ResourceManager resourceManager = ReportUtilities.getReportResourceManager(context.getLocale(), t);
                                ReportTemplate reportTemplate = new ReportTemplate()
                                        .withID(t.getReportTemplateMetadataID())
                                        .withName(resourceManager.getString(t.getName()))
                                        .withTimeFilterSupported(t.getPeriodFilter())
                                        .withHostFilterSupported(t.getHostFilter())
                                        .withTagFilterSupported(t.getTagFilter());
                                String supportedFormatsString = t.getSupportedFormats();
                                if (supportedFormatsString.isEmpty()) {
                                    // Default formats when the template specifies none
                                    supportedFormatsString = "0,4";
                                }
                                // Each comma-separated part must be an integer, so "0,4" yields
                                // two formats in that order. A non-numeric part makes parseInt
                                // throw, which fails the whole listing.
                                String[] supportedFormatParts = supportedFormatsString.split(",");
                                for (String supportedFormatPart : supportedFormatParts) {
                                    int supportedFormat = Integer.parseInt(supportedFormatPart);
                                    reportTemplate.addSupportedFormat(ReportTemplate.Format.forValue(supportedFormat));
                                }
                                return reportTemplate;
                            }).collect(Collectors.toList()));
        }
    }

}
