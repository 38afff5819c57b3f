<%@ include file="/WEB-INF/jspf/page.jspf" %><%@ include file="/WEB-INF/jspf/settings.jspf" %><%@
 page import="com.dranotix.manager.webclient.screens.SettingsBean,
 com.dranotix.manager.webclient.screens.ProxyServersBean,
 com.dranotix.manager.webclient.screens.EnvironmentVariablesBean,
 com.dranotix.manager.webclient.screens.CertificateListBean,
 com.dranotix.manager.webclient.screens.ScanCachePolicyObjectsBean,
 com.dranotix.manager.webclient.screens.MultiTenantConfigurationWizardBean,
 com.dranotix.manager.core.ManagerGlobals,
 com.dranotix.manager.core.db.AdvancedSettingPlugin,
 com.dranotix.manager.core.db.SettingsFieldset,
 com.pelsavio.ds.platform.objects.audit.SystemEventType" %><%--
  The system settings: the modules' sections (their own JSPs, or their settings), every other
  setting, the proxies (their list as a frame), which system events are recorded and notified, and
  the tests of the connections with the lists and wizards the settings open.
--%><%
	SettingsBean model = (SettingsBean) request.getAttribute("model");
	boolean hideUnlicensed = model.isUserChooseToHideUnlicensedModules();
	Set<String> done = new HashSet<String>();
%><%@ include file="/WEB-INF/jspf/begin.jspf" %>
<%= hidden("cacheGUID", model.getCacheGUID()) %>
<%= hidden("PROXY_SRC", "") %>
<% if (model.isShowQuickSetupDisableNote()) { %><p><%= h(rm.getString("settings.quickSetupDisableNote")) %> <%= openLink("QuickSetupCleanup.screen", rm.getString("settings.quickSetupCleanup")) %></p><% } %>
<% for (AdvancedSettingPlugin.TabSetting tab : model.getTabSettings()) {
	if (!tab.isTabVisible(hideUnlicensed)) { continue; } %>
<fieldset><legend><%= h(tab.getTitle() == null ? tab.getID() : tab.getTitle().getString(uiLocale)) %></legend>
<% if (tab.getJspPath() != null && tab.getJspPath().length() > 0) {
	for (AdvancedSetting s : tab.getSettingsList()) { done.add(s.getElementID()); }
	request.setAttribute("settingsSection", tab); %>
<jsp:include page="<%= tab.getJspPath() %>" flush="true"/>
<% } else { %>
<table><%= systemSettingRows(tab.getSettingsList(), done, false, uiLocale) %></table>
<% } %>
</fieldset>
<% } %>
<% for (SettingsFieldset fieldset : model.getSettingsFieldsets()) {
	if (!fieldset.isFieldsetVisible(hideUnlicensed, context)) { continue; } %>
<fieldset><legend><%= h(fieldset.getName()) %></legend>
<% if (fieldset.getJspPath() != null && fieldset.getJspPath().length() > 0) {
	for (AdvancedSetting s : fieldset.getSettingsList()) { done.add(s.getElementID()); }
	request.setAttribute("settingsSection", fieldset); %>
<jsp:include page="<%= fieldset.getJspPath() %>" flush="true"/>
<% } else { %>
<table><%= systemSettingRows(fieldset.getSettingsList(), done, false, uiLocale) %></table>
<% } %>
</fieldset>
<% } %>
<fieldset><legend><%= h(rm.getString("settings.general")) %></legend>
<table><%= systemSettingRows(model.getSettings(), done, false, uiLocale) %></table>
<% if (model.getTenantSettings() != null && !model.getTenantSettings().isEmpty()) { %>
<table><%= systemSettingRows(model.getTenantSettings(), done, false, uiLocale) %></table>
<% } %>
</fieldset>
<fieldset><legend><%= h(rm.getString("settings.proxyServers")) %></legend>
<iframe src="ProxyServers.screen" width="<%= ProxyServersBean.DIALOG_DEFAULT_WIDTH %>" height="<%= ProxyServersBean.DIALOG_DEFAULT_HEIGHT %>" frameborder="0" title=""></iframe>
</fieldset>
<fieldset><legend><%= h(rm.getString("settings.systemEvents")) %></legend>
<table>
<tr><th></th><th><%= h(rm.getString("settings.systemEvents.record")) %></th><th><%= h(rm.getString("settings.systemEvents.notify")) %></th></tr>
<% for (SystemEventType type : model.getAllSystemEventTypes()) { %>
<tr><td><%= type.getNumber() %> <%= h(type.getTitleResource() == null ? type.getName() : type.getTitleResource().getString(uiLocale)) %></td>
<td><input type="checkbox" name="event_record_<%= type.getNumber() %>" value="true"<%= model.isSystemEventRecordChecked(type) ? " checked=\"checked\"" : "" %>/></td>
<td><input type="checkbox" name="event_notify_<%= type.getNumber() %>" value="true"<%= model.isSystemEventNotifyChecked(type) ? " checked=\"checked\"" : "" %>/></td></tr>
<% } %>
</table>
</fieldset>
<fieldset><legend><%= h(rm.getString("settings.tests")) %></legend>
<% if (model.isShowSMTP()) { %><%= button(rm.getString("settings.testSMTP"), "TESTSMTP", "") %><% } %>
<% if (model.isShowSNS()) { %><%= button(rm.getString("settings.testSNS"), "TESTSNS", "") %><% } %>
<% if (model.isShowConnectedThreatDefense()) { %>
<%= button(rm.getString("settings.testDDAn"), "TESTDDAN", "") %><%= button(rm.getString("settings.updateCertDDAn"), "UPDATE_CERT_DDAN", "") %>
<%= button(rm.getString("settings.testTMCM"), "TESTTMCM", "") %><%= button(rm.getString("settings.updateCertTMCM"), "UPDATE_CERT_TMCM", "") %>
<% } %>
<%= button(rm.getString("settings.testMDR"), "TEST_MDR_CONN", "") %><%= button(rm.getString("settings.updateCertMDR"), "UPDATE_MDR_CERT", "") %>
<%= button(rm.getString("settings.resetLogo"), "RESETLOGO", "") %>
<%= openButton(rm.getString("settings.newProxy"), "ProxyProperties.screen") %>
<%= openButton(rm.getString("settings.newSyslogConfiguration"), "SyslogProperties.screen") %>
<%= scriptButton(rm.getString("settings.environmentVariables"), "windowOpen('EnvironmentVariables.screen','EnvironmentVariables',"
	+ EnvironmentVariablesBean.DIALOG_DEFAULT_WIDTH + "," + EnvironmentVariablesBean.DIALOG_DEFAULT_HEIGHT + ");") %>
<%= scriptButton(rm.getString("settings.certificates"), "windowOpen('CertificateList.screen','CertificateList',"
	+ CertificateListBean.DIALOG_DEFAULT_WIDTH + "," + CertificateListBean.DIALOG_DEFAULT_HEIGHT + ");") %>
<% if (AdvancedSettingPlugin.isScanCachePolicyVisible(hideUnlicensed, context)) { %><%= scriptButton(rm.getString("settings.scanCachePolicyObjects"), "windowOpen('ScanCachePolicyObjects.screen','ScanCachePolicyObjects',"
	+ ScanCachePolicyObjectsBean.DIALOG_DEFAULT_WIDTH + "," + ScanCachePolicyObjectsBean.DIALOG_DEFAULT_HEIGHT + ");") %><% } %>
<% if (!ManagerGlobals.isMultiTenant(context) && model.canEditTenantSettings() && model.isSupportedMultiTenantDatabase()) { %><%= scriptButton(rm.getString("settings.multiTenant"), "windowOpen('MultiTenantConfigurationWizard.screen','MultiTenantConfigurationWizard',"
	+ MultiTenantConfigurationWizardBean.getWidth(rm) + "," + MultiTenantConfigurationWizardBean.DIALOG_DEFAULT_HEIGHT + ");") %><% } %>
</fieldset>
<% if (!model.isWebservicesDisabled()) { %><p><%= h(rm.getString("settings.wsdlUrl")) %> <%= h(model.getWsdlUrl()) %></p><% } %>
<% if (!model.isStatusMonitoringDisabled()) { %><p><%= h(rm.getString("settings.statusMonitoringUrl")) %> <%= h(model.getStatusMonitoringUrl()) %></p><% } %>
<p><%= button(PlatformResources.BUTTON_SAVE.getString(uiLocale), "SAVE", "") %></p>
<%@ include file="/WEB-INF/jspf/end.jspf" %>
