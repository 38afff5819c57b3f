/*
 * Gathers a host's firewall status, including its last port scan summary, and writes it as XML.
 * loadData fetches the port scan summary by host ID. It then fills the same four status-provider
 * fields from the firewall provider, using the protection-status host. writeXML needs loadData to
 * have run first because it dereferences pss. It writes one FirewallStatus element of attributes,
 * closes it, then writes a separate Ports element listing each scanned port.
 */
package com.pelsavio.ds.network.rpcs;

import com.dranotix.manager.core.db.Host;
import com.dranotix.manager.core.db.HostScanPeer;
import com.dranotix.manager.core.db.HostScanPort;
import com.dranotix.manager.core.util.PopulatedSingleHost;
import com.dranotix.manager.webclient.rpcs.HostStatusBean;
import com.pelsavio.ds.network.models.NetworkUIExtensions;
import com.pelsavio.ds.platform.objects.mt.TNSession;
import com.pelsavio.ds.utils.io.XMLWriter;

import java.sql.SQLException;

public class FirewallStatusBean extends HostStatusBean {
	
	/**
	 * Null until loadData sets it, and writeXML reads it without a check, so the call order
	 * loadData then writeXML is required.
	 */
	private HostScanPeer.PortScanSummary pss = null;
	private String iconPath = "";
	private String summaryText = "";
	private String overrideTitle = "";
	private boolean overridesModuleDefaults = false;

	public void loadData(TNSession _session) throws SQLException {
		this.pss = HostScanPeer.getPortScanSummary(hostID, _session);
		NetworkUIExtensions.FirewallHostStatusProvider provider = new NetworkUIExtensions.FirewallHostStatusProvider();
		PopulatedSingleHost populatedSingleHost = new PopulatedSingleHost(host,_session);
		Host protectionStatusHost = populatedSingleHost.getProtectionStatusHost();
		
		iconPath = provider.getSummaryMergedIcon(protectionStatusHost);
		summaryText = provider.getSummaryMergedText(protectionStatusHost, locale);
		overrideTitle = provider.getOverrideTitle().getString(locale);
		overridesModuleDefaults = provider.overridesModuleDefaults(protectionStatusHost);
}
	
	public void writeXML(XMLWriter _writer) {
		_writer.writeStartElement("FirewallStatus");
		_writer.writeAttributeString("portScanDate", pss.getDate());
		_writer.writeAttributeString("portScanScannedPorts", pss.getScannedPorts());
		_writer.writeAttributeString("portScanNoPorts", pss.getNoPorts());
		
		// These two flags are read from the host at write time, not from the values cached by
		// loadData.
		_writer.writeAttributeString("canPortScan", Boolean.toString(host.canPortScan()));
		_writer.writeAttributeString("canCancelPortScan", Boolean.toString(host.canCancelPortScan()));
		
		_writer.writeAttributeString("statusProviderIconPath", iconPath);
        _writer.writeAttributeString("statusProviderSummaryText", summaryText);
        _writer.writeAttributeString("statusProviderOverrideTitle", overrideTitle);
        _writer.writeAttributeString("statusProviderOverridesModuleDefaults", Boolean.toString(overridesModuleDefaults));
		
		// FirewallStatus is closed here, so Ports follows as a sibling element rather than a
		// child.
		_writer.writeEndElement();
		
		_writer.writeStartElement("Ports");
		// Writes one Port element per scanned port; an empty port list still yields an empty Ports
		// element.
		for (HostScanPort p: pss.getPorts()) {
			_writer.writeStartElement("Port");
			_writer.writeAttributeString("ip", p.getIp());
			_writer.writeAttributeString("port", p.getPort());
			_writer.writeAttributeString("protocol", p.getProtocol());
			_writer.writeAttributeString("summaryName", p.getSummaryName());
			_writer.writeEndElement();
		}
		_writer.writeEndElement();
	}
}
