/*
 * Keeps the modules' report data provider factories in a static registry grouped by namespace. A
 * module adds its factories under its namespace and removes them all at once, and
 * Report.generateReport asks for those whose report name equals its own.
 */
package com.dranotix.manager.core.reports;

import com.pelsavio.ds.platform.objects.Namespace;
import com.pelsavio.ds.platform.objects.ThingsByNamespace;

import java.util.ArrayList;
import java.util.List;

/**
 * The modules' report data providers, by the report they feed ("SummaryReport", "AttackReport",
 * "ForensicAuditReport", "SystemReport", "RecommendationReport" ...).
 */
public class ReportData
{
    private static final ThingsByNamespace<AbstractReportDataProvider.AbstractReportDataProviderFactory> factories = new ThingsByNamespace<>();

    private ReportData()
    {
    }

    public static void registerReportDataProviderFactory(Namespace namespace, AbstractReportDataProvider.AbstractReportDataProviderFactory factory)
    {
        factories.addTo(namespace, factory);
    }

    public static void deregisterAllReportDataProviderFactories(Namespace namespace)
    {
        factories.removeAllFrom(namespace);
    }

    /** The factories for the report, the core's last. */
    public static List<AbstractReportDataProvider.AbstractReportDataProviderFactory> getProviderFactoryList(String reportName)
    {
        List<AbstractReportDataProvider.AbstractReportDataProviderFactory> list = new ArrayList<>();
        // Core factories come last, so when Report merges their maps in order, the core's values
        // win on shared keys.
        for (AbstractReportDataProvider.AbstractReportDataProviderFactory f : factories.getAllCoreLast())
        {
            // An exact, case-sensitive match.
            if (f.getReportName().equals(reportName))
            {
                list.add(f);
            }
        }
        return list;
    }
}
