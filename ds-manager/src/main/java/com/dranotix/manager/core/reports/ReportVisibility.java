package com.dranotix.manager.core.reports;

import com.pelsavio.ds.platform.objects.Namespace;
import com.pelsavio.ds.platform.objects.ThingsByNamespace;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;

/**
 * The modules' report visibility testers: a report is offered only when every tester for its
 * name says so (one without a tester always is).
 */
public class ReportVisibility
{
    private static final ThingsByNamespace<AbstractReportVisibilityTester> testers = new ThingsByNamespace<>();

    private ReportVisibility()
    {
    }

    public static synchronized void registerReportVisibilityTester(Namespace namespace, AbstractReportVisibilityTester tester)
                    throws ReportVisibilityRegistrationException
    {
        if (tester == null || tester.getReportName() == null || tester.getReportName().isEmpty())
        {
            throw new ReportVisibilityRegistrationException("A report visibility tester must name its report");
        }
        for (AbstractReportVisibilityTester t : testers.getAllFrom(namespace))
        {
            if (t.getReportName().equals(tester.getReportName()))
            {
                throw new ReportVisibilityRegistrationException("Report " + tester.getReportName() + " has a visibility tester of " + namespace
                                + " already");
            }
        }
        testers.addTo(namespace, tester);
    }

    public static synchronized void deregisterAllReportVisibilityTesters(Namespace namespace)
    {
        testers.removeAllFrom(namespace);
    }

    /** Whether the report is offered in the context. */
    public static boolean isReportVisible(String reportName, ILimitedContext context)
    {
        for (AbstractReportVisibilityTester t : testers.getAll())
        {
            if (t.getReportName().equals(reportName) && !t.isVisible(context))
            {
                return false;
            }
        }
        return true;
    }

    /** Whether the report is offered, with the user's choice to hide unlicensed modules. */
    public static boolean isReportVisible(String reportName, boolean hideUnlicensedModules, ILimitedContext context)
    {
        for (AbstractReportVisibilityTester t : testers.getAll())
        {
            if (t.getReportName().equals(reportName) && !t.isVisible(hideUnlicensedModules, context))
            {
                return false;
            }
        }
        return true;
    }
}
