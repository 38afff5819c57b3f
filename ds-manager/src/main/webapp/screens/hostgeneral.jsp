<%@ include file="/WEB-INF/jspf/page.jspf" %><%@ include file="/WEB-INF/jspf/hoststatus.jspf" %><%@
 page import="com.dranotix.manager.webclient.screens.HostGeneralBean,com.dranotix.manager.webclient.screens.DiagnosticWizardBean" %><%
	HostGeneralBean model = (HostGeneralBean) request.getAttribute("model");
	Host current = model.getCurrentHost();
	boolean editable = model.isEditable();
%><%@ include file="/WEB-INF/jspf/begin.jspf" %>
<fieldset><legend><%= h(rm.getString("hostGeneral.general")) %></legend>
<table>
<%= field(rm.getString("hostGeneral.hostname"), text("hostname", model.getHostname(), !editable || current == null || !current.userCanEditHostname())) %>
<%= field(rm.getString("hostGeneral.displayname"), text("displayname", model.getDisplayname(), !editable || current == null || !current.userCanEditDisplayname())) %>
<%= field(rm.getString("hostGeneral.description"), area("description", model.getDescription())) %>
<%= field(rm.getString("hostGeneral.group"), select("hostGroupID", model.getHostGroups(), "hostGroupID", "name", model.getHostGroupID(), rm.getString("hostGeneral.group.computers"))) %>
<%= field(rm.getString("hostGeneral.policy"), treeRadios(model.getSecurityProfileTreeRoot(), "securityProfileID", model.getSecurityProfileID())) %>
<%= field(rm.getString("hostGeneral.assetImportance"), select("hostAssetImportanceID", model.getHostAssetImportances(), "hostAssetImportanceID", "name", model.getHostAssetImportanceID(), rm.getString("hostGeneral.assetImportance.none"))
	+ " " + openButton(rm.getString("hostGeneral.newAssetImportance"), "HostAssetImportanceProperties.screen")) %>
<% if (model.isRelayVisible()) { %>
<%= field(rm.getString("hostGeneral.relayList"), select("relayListID", model.getRelayLists(), "relayListID", "relayListName", model.getRelayListID(), null)) %>
<% } else { %><%= hidden("relayListID", model.getRelayListID()) %><% } %>
<%= field("", check("locked", model.isLocked(), rm.getString("hostGeneral.locked"))) %>
<% if (model.isTPMVisible()) { %>
<%= field("", check("tpmEnabled", model.isTPMEnabled(), rm.getString("hostGeneral.tpmEnabled")) + " " + check("tpmAlertsEnabled", model.isTPMAlertsEnabled(), rm.getString("hostGeneral.tpmAlertsEnabled"))
	+ " " + button(rm.getString("hostGeneral.tpmCheckNow"), "TPMCHECKNOW", "")) %>
<% } %>
</table>
<% if (editable) { %><p><%= button(PlatformResources.BUTTON_SAVE.getString(uiLocale), "SAVE", "") %></p><% } %>
</fieldset>
<fieldset><legend><%= h(rm.getString("hostGeneral.status")) %></legend>
<%= hostStatusHtml(model.getHostStatus(), model.getContext(), uiLocale, coreRM) %>
<p>
<%= button(rm.getString("hostGeneral.checkStatus"), "CHECKSTATUS", "") %>
<%= button(rm.getString("hostGeneral.clearWarningsAndErrors"), "CLEARWARNINGSANDERRORS", "") %>
<%= button(rm.getString("hostGeneral.activateAgent"), "ACTIVATEAGENT", "") %>
<%= scriptButton(rm.getString("hostGeneral.deactivateAgent"), "confirmPost(" + js(rm.getString("hostGeneral.deactivateAgent.confirm")) + ",'DEACTIVATEAGENT','');") %>
<%= button(rm.getString("hostGeneral.updateNow"), "UPDATENOW", "") %>
<%= button(rm.getString("hostGeneral.cancelUpdate"), "CANCELUPDATE", "") %>
<%= button(rm.getString("hostGeneral.cancelUpgrade"), "CANCELUPGRADE", "") %>
<% if (model.showApplianceProtectionOptions()) { %>
<%= button(rm.getString("hostGeneral.deployAgent"), "DEPLOYAGENT", "") %>
<%= button(rm.getString("hostGeneral.undeployAgent"), "UNDEPLOYAGENT", "") %>
<%= scriptButton(rm.getString("hostGeneral.deactivateApplianceAgent"), "confirmPost(" + js(rm.getString("hostGeneral.deactivateAgent.confirm")) + ",'DEACTIVATEAPPLIANCEAGENT','');") %>
<%= scriptButton(rm.getString("hostGeneral.deactivateInGuestAgent"), "confirmPost(" + js(rm.getString("hostGeneral.deactivateAgent.confirm")) + ",'DEACTIVATEINGUESTAGENT','');") %>
<% } %>
<% if (model.isRelayVisible() && model.canConvertToRelay() && !model.isRelayOperationInProgress()) { %>
<%= model.isRelay() ? button(rm.getString("hostGeneral.revertRelay"), "REVERTRELAY", "") : button(rm.getString("hostGeneral.convertToRelay"), "CONVERTTORELAY", "") %>
<% } %>
<% if (model.canUpgradeAppliance()) { %><%= openButton(rm.getString("hostGeneral.upgradeAppliance"), "UpgradeApplianceSVM.screen?hostID=" + model.getHostID()) %><% } %>
<%= openButton(rm.getString("hostGeneral.upgradeAgent"), "UpgradeAgentSoftware.screen?hostID=" + model.getHostID()) %>
<% if (model.can(com.pelsavio.ds.platform.objects.security.Rights.Right.DIAGNOSTIC_CREATE)) { %><%= scriptButton(rm.getString("hostGeneral.createDiagnosticPackage"), "windowOpen(" + js("DiagnosticWizard.screen?packageFor=agent&hostID=" + model.getHostID()) + ",'DiagnosticWizard',"
	+ DiagnosticWizardBean.DIALOG_DEFAULT_WIDTH + "," + DiagnosticWizardBean.DIALOG_DEFAULT_HEIGHT + ");") %><% } %>
</p>
</fieldset>
<% if (model.getCloudProviderInstanceSummaryTitle() != null && model.getCurrentCloudInstance() != null) { %>
<fieldset><legend><%= h(model.getCloudProviderInstanceSummaryTitle()) %></legend>
<table>
<% if (model.getCloudInstanceMetadataList() != null) { for (Object metadata : model.getCloudInstanceMetadataList()) { %>
<%= show(prop(metadata, "key"), prop(metadata, "value")) %>
<% } } %>
</table>
</fieldset>
<% } %>
<% if (model.getConnectorHostMetadataList() != null && !model.getConnectorHostMetadataList().isEmpty()) { %>
<fieldset><legend><%= h(rm.getString("hostGeneral.connectorMetadata")) %></legend><table>
<% for (Object metadata : model.getConnectorHostMetadataList()) { %><%= show(prop(metadata, "keyName"), prop(metadata, "value")) %><% } %>
</table></fieldset>
<% } %>
<% if (model.getVirtualVMCustomAttributes() != null && !model.getVirtualVMCustomAttributes().isEmpty()) { %>
<fieldset><legend><%= h(rm.getString("hostGeneral.vmAttributes")) %></legend><table>
<% for (Object attribute : model.getVirtualVMCustomAttributes()) { %><%= show(prop(attribute, "name"), prop(attribute, "value")) %><% } %>
</table></fieldset>
<% } %>
<% if (model.getNSXSecurityGroupList() != null && !model.getNSXSecurityGroupList().isEmpty()) { %>
<fieldset><legend><%= h(rm.getString("hostGeneral.nsxSecurityGroups")) %></legend><ul>
<% for (String group : model.getNSXSecurityGroupList()) { %><li><%= h(group) %></li><% } %>
</ul></fieldset>
<% } %>
<% if (model.isAmazonDetectiveEnabled() && model.isAmazonDetectiveButtonShown() && model.getAmazonDetectiveLink() != null) { %>
<p><a href="<%= h(model.getAmazonDetectiveLink()) %>" target="_blank"><%= h(rm.getString("hostGeneral.amazonDetective")) %></a></p>
<% } %>
<p><a href="<%= h(model.getEventsViewPath()) %>" target="_blank"><%= h(rm.getString("hostGeneral.events")) %></a></p>
<%@ include file="/WEB-INF/jspf/end.jspf" %>
