/*
 * Loads log inspection status for one host and writes it out as XML. loadData builds a
 * protection-status Host from the inherited host and the session. It asks a
 * LogInspectionHostStatusProvider for that host's icon, summary text, override title and override
 * flag, then loads recommendation data. writeXML writes those values as attributes of a
 * LogInspectionStatus element and nests the recommendation inside it. loadData must run before
 * writeXML, or the attributes carry the empty-string and false defaults.
 */
package com.pelsavio.ds.loginspection.rpcs;

import com.dranotix.commoncore.detectionengine.SecurityConfigurationElementAssignmentAction;
import com.dranotix.manager.core.db.Host;
import com.dranotix.manager.core.util.PopulatedSingleHost;
import com.dranotix.manager.webclient.rpcs.HostStatusBean;
import com.pelsavio.ds.loginspection.LogInspectionPluginConstants;
import com.pelsavio.ds.loginspection.models.LogInspectionUIExtensions;
import com.pelsavio.ds.platform.objects.mt.TNSession;
import com.pelsavio.ds.utils.io.XMLWriter;

import java.sql.SQLException;

public class LogInspectionStatusBean extends HostStatusBean{
    
	/**
	 * These defaults are what writeXML emits when loadData has not been called first.
	 */
	private String iconPath = "";
	private String summaryText = "";
	private String overrideTitle = ""; //host security override
	private boolean overridesModuleDefaults = false;

    @Override
    public void loadData(TNSession con) throws SQLException {
        
        LogInspectionUIExtensions.LogInspectionHostStatusProvider statusProvider = new LogInspectionUIExtensions.LogInspectionHostStatusProvider();
        PopulatedSingleHost hostStatus = new PopulatedSingleHost(host, con);
        // All four status values come from this protection-status Host, not from the inherited
        // host object directly.
        Host h = hostStatus.getProtectionStatusHost();

        iconPath = statusProvider.getSummaryMergedIcon(h);
        summaryText = statusProvider.getSummaryMergedText(h, locale);
        // The override title is localized with the same inherited locale used for the summary
        // text.
        overrideTitle = statusProvider.getOverrideTitle().getString(locale);
        overridesModuleDefaults = statusProvider.overridesModuleDefaults(h);

        loadRecommendationData(con);
    }
    		
	public void writeXML(XMLWriter xmlWriter) {	
		xmlWriter.writeStartElement("LogInspectionStatus");
        xmlWriter.writeAttributeString("statusProviderIconPath", iconPath);
        xmlWriter.writeAttributeString("statusProviderSummaryText", summaryText);
        xmlWriter.writeAttributeString("statusProviderOverrideTitle", overrideTitle);
        xmlWriter.writeAttributeString("statusProviderOverridesModuleDefaults", Boolean.toString(overridesModuleDefaults));
        
        // The recommendation is written after all attributes because XML attributes must come
        // before any child content of the element.
        writeRecommendation(xmlWriter);

		xmlWriter.writeEndElement();
	}


    @Override
    public SecurityConfigurationElementAssignmentAction.ElementType[] getHostRecommendationTypes() {
        // Log inspection rules are the only recommendation element type this bean reports.
        return new SecurityConfigurationElementAssignmentAction.ElementType[]{ LogInspectionPluginConstants.LOGINSPECTIONRULE};
    }

}
