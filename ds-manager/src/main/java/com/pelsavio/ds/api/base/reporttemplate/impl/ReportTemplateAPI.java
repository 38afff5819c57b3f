/*
 * Serves report template metadata to API callers, one template or a filtered list, converted into
 * localized ReportTemplate objects. A search opens a connection from the caller's UserContext and
 * queries only schedulable templates through the inherited filter criteria. It then drops any
 * template the caller cannot see or has no right to. The item cap from the filter is held back
 * during the query and applied only after that check. The request gets two counts as attributes,
 * rows pulled from the database and items returned, and describe applies the same visibility and
 * rights checks to a single row.
 */
package com.pelsavio.ds.api.base.reporttemplate.impl;

import com.dranotix.commoncore.resources.ResourceManager;
import com.dranotix.manager.core.db.ReportTemplateMetadata;
import com.dranotix.manager.core.db.ReportTemplateMetadataPeer;
import com.dranotix.manager.core.reports.ReportUtilities;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.api.API;
import com.pelsavio.ds.api.SearchCriteria;
import com.pelsavio.ds.api.SearchFilter;
import com.pelsavio.ds.api.base.reporttemplate.contract.IReportTemplateAPI;
import com.pelsavio.ds.api.base.reporttemplate.objects.ReportTemplate;
import com.pelsavio.ds.api.base.reporttemplate.objects.ReportTemplates;
import com.pelsavio.ds.api.exceptions.NotFoundException;
import com.pelsavio.ds.platform.objects.mt.T0Connection;
import com.pelsavio.ds.platform.objects.mt.UserContext;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

public class ReportTemplateAPI extends API<Integer> implements IReportTemplateAPI {

    public ReportTemplateAPI() {
        // The base class receives the metadata table so its filter helpers build criteria against
        // that table.
        super(ReportTemplateMetadata.getSchemaTableStatic());

        // Maps each API field name to its database column, so a boolean search on
        // "timeFilterSupported" tests the PeriodFilter column; convert reads the same three
        // columns into these fields.
        this.addBooleanSearchColumn("timeFilterSupported", "PeriodFilter");
        this.addBooleanSearchColumn("computerFilterSupported", "HostFilter");
        this.addBooleanSearchColumn("tagFilterSupported", "TagFilter");
    }

    @Override
    public ReportTemplates listReportTemplates(HttpServletRequest request) throws Exception {
        // Listing is a search with no filter: no criteria beyond the schedulable check, and no
        // item cap.
        return searchReportTemplates(request, null);
    }

    @Override
    public ReportTemplates searchReportTemplates(HttpServletRequest request, SearchFilter searchFilter)
        throws Exception {
        UserContext context = (UserContext) request.getAttribute("com.pelsavio.ds.api.UserContext");

        List<ReportTemplateMetadata> reportTemplateMetadataList = new ArrayList<>();

        Integer maxItems = null;

        // The connection closes once the rows are loaded and post-processed; conversion and rights
        // checks below run without it.
        try (T0Connection connection = context.beginT0Connection()) {

            // The cap is taken off the filter so the query returns every match, because capping
            // before the visibility and rights checks could return fewer permitted items than
            // asked. This changes the caller's filter object.
            if (searchFilter != null) {
                maxItems = searchFilter.getMaxItems();
                searchFilter.setMaxItems(null);
            }
            Criteria c = getFilteredCriteria(searchFilter, context);

            // List and search add this condition, so unschedulable templates never appear in them;
            // describe does not apply it.
            c.and(new Where("Schedulable", true));

            reportTemplateMetadataList.addAll(ReportTemplateMetadataPeer.doSelect(c, connection));
            // Records how many rows came from the database, before post-processing and the rights
            // checks reduce the list.
            request.setAttribute("com.pelsavio.ds.api.DATABASE_ITEMS_PULLED", reportTemplateMetadataList.size());
            // The raw List cast lets the typed metadata list pass to the base post-processing
            // method.
            filterPostProcess(searchFilter, (List) reportTemplateMetadataList);
        }

        ReportTemplates responseList = new ReportTemplates();
        for (ReportTemplateMetadata reportTemplateMetadata : reportTemplateMetadataList) {

            // A template is skipped when it is hidden from this user or the user lacks the right
            // tied to its name.
            if (!reportTemplateMetadata.isVisible(context)
                || !ReportTemplateMetadataPeer.hasRight(reportTemplateMetadata.getName(), context)) {
                continue;
            }
            responseList.add(convert(reportTemplateMetadata, context));
        }

        // Apply max items after the visibility and rights filtering
        if (maxItems != null) {
            // A result no larger than the cap is returned whole.
            if (responseList.size() <= maxItems) {
                request.setAttribute("com.pelsavio.ds.api.ResponseItemCount", responseList.size());
                return responseList;
            }

            ReportTemplates newList = new ReportTemplates();

            // A cap of zero or less yields an empty list.
            if (maxItems <= 0) {
                request.setAttribute("com.pelsavio.ds.api.ResponseItemCount", newList.size());
                return newList;
            }
            int index = 0;

            // For a descending ID test the last maxItems entries are kept instead of the first;
            // for example, 10 results and a cap of 3 give index 7, so entries 7, 8 and 9 are
            // returned.
            if (isDescending(searchFilter)) {
                index = responseList.size() - maxItems;
            }

            // Here the size exceeds maxItems, so i + index stays within the list in both
            // directions.
            for (int i = 0; i < maxItems; i++) {
                newList.add(responseList.get(i + index));
            }
            // Each return path stores the count of items actually returned on the request.
            request.setAttribute("com.pelsavio.ds.api.ResponseItemCount", newList.size());
            return newList;
        }

        request.setAttribute("com.pelsavio.ds.api.ResponseItemCount", responseList.size());
        return responseList;
    }

    @Override
    public ReportTemplate describeReportTemplate(HttpServletRequest request, Integer reportID)
        throws Exception {
        UserContext context = (UserContext) request.getAttribute("com.pelsavio.ds.api.UserContext");
        ReportTemplateMetadata reportTemplateMetadata;
        try (T0Connection connection = context.beginT0Connection()) {
            reportTemplateMetadata = ReportTemplateMetadataPeer.retrieveByPK(reportID, connection);
        }

        // A hidden template and a template without rights both answer NotFoundException, so the
        // caller cannot tell them from an absent ID.
        if (!reportTemplateMetadata.isVisible(context)) {
            throw new NotFoundException();
        }

        if (!ReportTemplateMetadataPeer.hasRight(reportTemplateMetadata.getName(), context)) {
            throw new NotFoundException();
        }

        return convert(reportTemplateMetadata, context);
    }

    /**
     * Name and description are stored as resource keys and resolved through a resource manager for
     * the caller's locale and this template.
     */
    private ReportTemplate convert(ReportTemplateMetadata reportTemplateMetadata, UserContext context) {
        ResourceManager resourceManager =
            ReportUtilities.getReportResourceManager(context.getLocale(), reportTemplateMetadata);

        ReportTemplate reportTemplate =
            new ReportTemplate().withID(reportTemplateMetadata.getReportTemplateMetadataID())
                .withName(resourceManager.getString(reportTemplateMetadata.getName()))
                .withDescription(resourceManager.getString(reportTemplateMetadata.getDescription()))
                .withTimeFilterSupported(reportTemplateMetadata.getPeriodFilter())
                .withComputerFilterSupported(reportTemplateMetadata.getHostFilter())
                .withTagFilterSupported(reportTemplateMetadata.getTagFilter());

        String supportedFormatsString = reportTemplateMetadata.getSupportedFormats();
        // A blank format string falls back to the default list "0,4".
        if (supportedFormatsString.isEmpty()) {
            // default formats if blank
            supportedFormatsString = "0,4";
        }

        // Each comma-separated part must be a bare integer known to Format.forValue; a part with
        // spaces throws NumberFormatException and an unknown value throws
        // IllegalArgumentException, failing the whole request.
        String[] supportedFormatParts = supportedFormatsString.split(",");
        for (String supportedFormatPart : supportedFormatParts) {
            int supportedFormat = Integer.parseInt(supportedFormatPart);
            reportTemplate.withSupportedFormat(ReportTemplate.Format.forValue(supportedFormat));
        }

        return reportTemplate;
    }

    /**
     * Only reached when a cap is set, so the filter is not null; the first criterion carrying both
     * an ID value and an ID test decides, and with none the order counts as ascending.
     */
    private boolean isDescending(SearchFilter filter) {
        SearchCriteria[] searchCriteriaArray = filter.getSearchCriteria();
        if (searchCriteriaArray != null && searchCriteriaArray.length > 0) {

            for (SearchCriteria searchCriteria : searchCriteriaArray) {
                if (searchCriteria.getIDValue() != null && searchCriteria.getIDTest() != null) {
                    return isDescending(searchCriteria.getIDTest().getName());
                }
            }
        }
        return false;
    }
}
