/*
 * Collects the Application Control status of one host and writes it as XML. loadData wraps the
 * inherited host in a PopulatedSingleHost and asks an AppControlHostStatusProvider for each value,
 * storing the results in fields. writeXML then emits those fields as attributes of one
 * AppControlStatus element. loadData must run first; otherwise the defaults, empty strings, false
 * and -1, are written.
 */
package com.pelsavio.ds.appcontrol.rpcs;

import com.dranotix.commoncore.detectionengine.SecurityConfigurationElementAssignmentAction;
import com.dranotix.manager.core.util.PopulatedSingleHost;
import com.dranotix.manager.webclient.rpcs.HostStatusBean;
import com.pelsavio.ds.appcontrol.models.AppControlUIExtensions;
import com.pelsavio.ds.platform.objects.mt.TNSession;
import com.pelsavio.ds.utils.io.XMLWriter;

import java.sql.SQLException;

public class AppControlStatusBean extends HostStatusBean {
	private String iconPath = "";
	private String summaryText = "";
	private String overrideTitle = "";
	private boolean overridesModuleDefaults = false;
	private String blockUnknownExecutablesState = "";
	private String trustedUpdateModeStateString = "";
	/**
	 * -1 marks a state that was never loaded; it is written out as "-1" if writeXML runs before
	 * loadData.
	 */
	private int trustedUpdateModeState = -1;

	@Override
	public void loadData(TNSession localSession) throws SQLException {
		final AppControlUIExtensions.AppControlHostStatusProvider acHsp = new AppControlUIExtensions.AppControlHostStatusProvider();
		// Resolves the inherited host against this session; every provider call below uses the
		// resolved host.
		PopulatedSingleHost pHost = new PopulatedSingleHost(host, localSession);
		this.iconPath = acHsp.getIconPath(pHost.getHost());
		this.summaryText = acHsp.getSummaryText(pHost.getHost(), locale);
		this.overrideTitle = acHsp.getOverrideTitle().getString(locale);
		this.overridesModuleDefaults = acHsp.overridesModuleDefaults(pHost.getHost());
		this.blockUnknownExecutablesState = acHsp.getBlockUnknownExecutablesStateString(pHost.getHost(), locale);
		this.trustedUpdateModeStateString = acHsp.getTrustedUpdateStateString(pHost.getHost());
		this.trustedUpdateModeState = acHsp.getTrustedUpdateState(pHost.getHost());
	}

	@Override
	public void writeXML(XMLWriter xmlOut) {
		xmlOut.writeStartElement("AppControlStatus");
		xmlOut.writeAttributeString("statusProviderIconPath", this.iconPath);
		xmlOut.writeAttributeString("statusProviderSummaryText", this.summaryText);
		xmlOut.writeAttributeString("statusProviderOverrideTitle", this.overrideTitle);
		// Written as the literal text "true" or "false".
		xmlOut.writeAttributeString("statusProviderOverridesModuleDefaults", Boolean.toString(this.overridesModuleDefaults));
		xmlOut.writeAttributeString("blockUnknownExecutablesState", this.blockUnknownExecutablesState);
		xmlOut.writeAttributeString("trustedUpdateModeStateSummaryText", this.trustedUpdateModeStateString);
		xmlOut.writeAttributeString("trustedUpdateModeState", Integer.toString(this.trustedUpdateModeState));
		xmlOut.writeEndElement();
	}

	@Override
	public SecurityConfigurationElementAssignmentAction.ElementType[] getHostRecommendationTypes() {
		// Returns null rather than an empty array, so this bean offers no recommendation types.
		return null;
	}
}
