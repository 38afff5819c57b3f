/*
 * Builds the agent version report by reading each host's agent version, display platform and
 * managed flag. Every host is tallied into one overall summary bean and into one bean for its
 * platform. The resulting bean list is rendered either as a spreadsheet by GenerateXLS or through
 * a Jasper template. The connection, format, locale, resource strings and encryption settings are
 * inherited from Report.
 */
package com.pelsavio.reports.agentversionreport;

import com.dranotix.manager.core.db.HostSummary;
import com.dranotix.manager.core.db.HostSummaryPeer;
import com.dranotix.manager.core.reports.Report;
import com.dranotix.manager.core.reports.ReportDataSource;
import com.dranotix.manager.core.reports.ReportManager;
import com.dranotix.manager.core.reports.ReportTemplate;
import com.dranotix.manager.core.reports.ReportUtilities;
import com.dranotix.persistence1.Criteria;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AgentVersionReport extends Report {
    /**
     * Generates the report data and returns it as a byte[].
     *
     * @return the report contents.
     */
    protected byte[] generateReport() throws Exception {
        // Only these four host properties are populated, and the loop below reads three of them:
        // agent version, platform and managed flag.
        Criteria criteria = new Criteria()
                .addPropertiesToPopulate(new String[]{"HostID",
                        "AgentVersion",
                        "DisplayPlatform",
                        "IsManaged"});

        List<HostSummary> hostSummaries = HostSummaryPeer.doSelect(criteria, connection);
        criteria.clear();

        VersionsByHostDataBean summaryOfAllVersions = new VersionsByHostDataBean(reportResourceManager.getString("agentVersionReport.overallSummary"));
        Map<String, VersionsByHostDataBean> versionMapPerHostPlatform = new HashMap<>();
        // The beans use this localized label for the general-version row that gathers agent
        // versions with no period.
        String unknownHostKey = reportResourceManager.getString("agentVersionReport.unknown");
        for ( HostSummary hostSummary : hostSummaries ) {
            String agentVersion = hostSummary.getAgentVersion();
            Boolean agentStatus = hostSummary.isManaged();
            String hostDisplayPlatform = hostSummary.getDisplayPlatform();
            // Each host is counted twice, once in the overall summary and once in its platform's
            // bean, which is created the first time that platform appears.
            summaryOfAllVersions.addAgent(agentVersion, agentStatus, unknownHostKey);
            if ( !versionMapPerHostPlatform.containsKey(hostDisplayPlatform) ) {
                versionMapPerHostPlatform.put(hostDisplayPlatform, new VersionsByHostDataBean(hostDisplayPlatform));
            }
            versionMapPerHostPlatform.get(hostDisplayPlatform).addAgent(agentVersion, agentStatus, unknownHostKey);
        }

        List<VersionsByHostDataBean> beanList = new ArrayList<>();
        // The overall summary is always first. Platform beans follow in HashMap order, which is
        // unspecified. A platform named "unknown" in any letter case is dropped, but its hosts are
        // still counted in the summary.
        beanList.add(summaryOfAllVersions);
        for ( VersionsByHostDataBean b: versionMapPerHostPlatform.values() ) {
            if(!b.getHost().equalsIgnoreCase("unknown"))
                beanList.add(b);
        }

        // XLS skips the template. Every other format goes through the localized template, which is
        // given the path of the AgentVersionReport1 subreport.
        if ( format == ReportUtilities.ReportFormat.XLS ) {
            return GenerateXLS.generate(beanList);
        } else {
            Map<String, Object> parameters = new HashMap<>();
            parameters.put("agentVersionReport1Path", ReportManager.getProprietaryTemplatePath("AgentVersionReport1.jasper", locale));
            addCommonHeaderParameters(parameters);

            ReportDataSource dataSource = new ReportDataSource(beanList);
            dataSource.setParameters(parameters);

            ReportTemplate template = ReportManager.loadReportTemplate(repositoryKey, locale);
            return template.generateReportAsByteArray(format, dataSource, encryptReport, reportPassword, connection);
        }
    }
}
