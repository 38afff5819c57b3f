/*
 * Gathers a host's deep packet inspection status and writes it out as one XML element for the web
 * client. loadData must run before writeXML. It asks the DPI status provider for the merged icon,
 * summary text, localized override title and override flag of the host's protection-status host,
 * and caches them in fields. It then loads recommendation data through the inherited bean.
 * writeXML emits the cached values as attributes and nests the recommendation output inside the
 * same element.
 */
package com.pelsavio.ds.network.rpcs;

import com.dranotix.commoncore.detectionengine.SecurityConfigurationElementAssignmentAction;
import com.dranotix.manager.core.db.Host;
import com.dranotix.manager.core.util.PopulatedSingleHost;
import com.dranotix.manager.webclient.rpcs.HostStatusBean;
import com.pelsavio.ds.network.NetworkPluginConstants;
import com.pelsavio.ds.network.models.NetworkUIExtensions;
import com.pelsavio.ds.platform.objects.mt.TNSession;
import com.pelsavio.ds.utils.io.XMLWriter;

import java.sql.SQLException;

public class DeepPacketInspectionStatusBean extends HostStatusBean {
	
	/**
	 * These four fields stay at their initial values until loadData runs, so writeXML called first
	 * emits empty strings and "false" for them.
	 */
	private String iconPath = "";
	private String summaryText = "";
	private String overrideTitle = "";
	private boolean overridesModuleDefaults = false;
	
	public void loadData(TNSession _session) throws SQLException {
		NetworkUIExtensions.DPIHostStatusProvider provider = new NetworkUIExtensions.DPIHostStatusProvider();
		PopulatedSingleHost populatedSingleHost = new PopulatedSingleHost(host,_session);
		// The status is read from the protection-status host that PopulatedSingleHost resolves,
		// not directly from the inherited host.
		Host protectionStatusHost = populatedSingleHost.getProtectionStatusHost();
		
		iconPath = provider.getSummaryMergedIcon(protectionStatusHost);
		summaryText = provider.getSummaryMergedText(protectionStatusHost, locale);
		overrideTitle = provider.getOverrideTitle().getString(locale);
		overridesModuleDefaults = provider.overridesModuleDefaults(protectionStatusHost);
		
		loadRecommendationData(_session);
	}

	public void writeXML(XMLWriter _writer) {
		_writer.writeStartElement("DeepPacketInspectionStatus");
        _writer.writeAttributeString("statusProviderIconPath", iconPath);
        _writer.writeAttributeString("statusProviderSummaryText", summaryText);
        _writer.writeAttributeString("statusProviderOverrideTitle", overrideTitle);
        _writer.writeAttributeString("statusProviderOverridesModuleDefaults", Boolean.toString(overridesModuleDefaults));

		// This is written before writeEndElement so the recommendation output lands inside
		// DeepPacketInspectionStatus.
		writeRecommendation(_writer);
		
		_writer.writeEndElement();
	}

	@Override
	public SecurityConfigurationElementAssignmentAction.ElementType[] getHostRecommendationTypes() {
		return new SecurityConfigurationElementAssignmentAction.ElementType[] {
			NetworkPluginConstants.APPLICATIONTYPE,
			NetworkPluginConstants.PAYLOADFILTER
		};
	}

}
