/*
 * Fills the integrity part of the system report with two totals: the number of integrity rules,
 * and the number of integrity events on hosts allowed by the report's host group and security
 * profile restrictions. When the module is hidden, only the visibility flag is returned and
 * neither count runs.
 */
package com.pelsavio.ds.integrity.report;

import com.dranotix.manager.core.ManagerGlobals;
import com.dranotix.manager.core.reports.AbstractReportDataProvider;
import com.dranotix.manager.core.reports.Report;
import com.dranotix.manager.core.util.HostFilter;
import com.dranotix.persistence1.Criteria;
import com.pelsavio.ds.integrity.IntegrityPluginConstants;
import com.pelsavio.ds.integrity.db.IntegrityEventPeer;
import com.pelsavio.ds.integrity.db.IntegrityRulePeer;

import java.util.HashMap;
import java.util.Map;

public class IntegritySystemReportDataProvider extends AbstractReportDataProvider
{
    public static class IntegritySystemReportDataProviderFactory extends AbstractReportDataProvider.AbstractReportDataProviderFactory
    {
        public IntegritySystemReportDataProviderFactory()
        {
            super( "SystemReport" );
        }

        @Override
        public IntegritySystemReportDataProvider createReportDataProvider()
        {
            return new IntegritySystemReportDataProvider();
        }
    }

    @Override
    public Map< String, Object> getReportData( Report report ) throws Exception
    {
        Map< String, Object> parameters = new HashMap< String, Object>();

        int integrityRules = 0;
        int integrityEvents = 0;

        boolean isIMVisible = ManagerGlobals.isVisible( IntegrityPluginConstants.IM, report.isUserChooseToHideUnlicensedModules(), report.getConnection().getContext() );
        parameters.put( "isIMVisible", new Boolean( isIMVisible ) );
        if ( ! isIMVisible )
            return parameters;

        Criteria criteria = new Criteria();
        // An empty Criteria counts every rule, with no restriction by host.
        integrityRules = IntegrityRulePeer.doCount( criteria, report.getConnection() );
        parameters.put("integrityRules", new Integer(integrityRules));

        // A new Criteria keeps the event count free of any clause from the rule query.
        criteria = new Criteria();
        // Adds the host view restrictions on integrityevents.HostID, based on the report's host
        // groups and security profiles.
        HostFilter.appendToCriteriaHostViewRestrictions(report.getConnection().getContext(), criteria, "integrityevents", "HostID",
                report.getHostGroups(), report.getSecurityProfiles(), true, report.getConnection());
        integrityEvents = IntegrityEventPeer.doCount(criteria, report.getConnection());
        parameters.put("integrityEvents", new Integer(integrityEvents));

        return parameters;
    }
}
