package com.dranotix.manager.core.reports;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The report templates by their repository key (such as "SummaryReport.jasper"). The manager
 * lays the reports out itself (ReportTemplate), so a key names a report layout rather than a
 * file; the sub-report paths the reports pass along are kept as names.
 */
public class ReportManager
{
    /** The folder the report templates' keys are relative to. */
    public static final String TEMPLATE_FOLDER = "reports";

    private static final Map<String, ReportTemplate> templates = new ConcurrentHashMap<>();

    private ReportManager()
    {
    }

    /** The template of the key for the locale (made once). */
    public static ReportTemplate loadReportTemplate(String repositoryKey, Locale locale)
    {
        Locale l = locale == null ? Locale.getDefault() : locale;
        return templates.computeIfAbsent(repositoryKey + "|" + l, k -> new ReportTemplate(repositoryKey, l));
    }

    /** The path of a sub-report of the manager's templates, such as "reports/en_US/CommonReportDetail1.jasper". */
    public static String getProprietaryTemplatePath(String templateName, Locale locale)
    {
        Locale l = locale == null ? Locale.getDefault() : locale;
        return TEMPLATE_FOLDER + "/" + l + "/" + templateName;
    }

    /** Forgets the templates made. */
    public static void clear()
    {
        templates.clear();
    }
}
