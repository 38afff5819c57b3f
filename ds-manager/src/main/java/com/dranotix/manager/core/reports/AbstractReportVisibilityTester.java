package com.dranotix.manager.core.reports;

import com.pelsavio.ds.platform.objects.AbstractVisibilityTester;

/**
 * Tells whether a report template is offered (for example only while its module is licensed).
 */
public abstract class AbstractReportVisibilityTester extends AbstractVisibilityTester
{
    /** The name of the report template (ReportTemplateMetadata's name) the tester is for. */
    public abstract String getReportName();
}
