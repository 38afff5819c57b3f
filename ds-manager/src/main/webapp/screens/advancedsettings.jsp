<%@ include file="/WEB-INF/jspf/page.jspf" %><%@ include file="/WEB-INF/jspf/settings.jspf" %><%@
 page import="com.dranotix.manager.webclient.screens.AdvancedSettingsBean,
 com.dranotix.manager.core.db.AdvancedSettingPlugin,
 com.dranotix.manager.core.db.SyslogConfiguration" %><%
	AdvancedSettingsBean model = (AdvancedSettingsBean) request.getAttribute("model");
	boolean editable = model.isEditable() && model.canUpdateSettings();
	Set<String> specialIDs = new HashSet<String>();
	for (String code : model.getSyslogCodes()) {
		AdvancedSettingPlugin.SyslogSetting syslog = model.getSyslogSetting(code);
		specialIDs.add(syslog.getSyslogConfiguration().getElementID());
	}
%><%@ include file="/WEB-INF/jspf/begin.jspf" %>
<%= hidden("cacheGUID", model.getCacheGUID()) %>
<%= hidden("SRC", "") %>
<% if (!model.isSyslogDisabled() && model.isShowSyslog() && !model.getSyslogCodes().isEmpty()) { %>
<fieldset><legend><%= h(rm.getString("advancedSettings.syslog")) %></legend>
<table>
<% for (String code : model.getSyslogCodes()) {
	AdvancedSettingPlugin.SyslogSetting syslog = model.getSyslogSetting(code);
	AdvancedSetting configuration = syslog.getSyslogConfiguration();
	StringBuilder options = new StringBuilder("<select name=\"" + h(configuration.getElementID()) + "\" onchange=\"setChanged();\"" + (editable ? "" : " disabled=\"disabled\"") + ">");
	options.append(option("", model.getInheritedString(configuration.getSettingInfo()), configuration.getValue() == null || configuration.getValue().isEmpty()));
	for (Map.Entry<String, SyslogConfiguration> entry : model.getSyslogConfigurationMap().entrySet()) {
		options.append(option(entry.getKey(), entry.getValue().getName(), entry.getKey().equals(configuration.getValue())));
	}
	options.append("</select>"); %>
<%= field(syslog.getName(), options.toString() + (model.hasSyslogNote(code) ? " " + h(model.getSyslogNote(code)) : "")) %>
<% } %>
</table>
<%= openButton(rm.getString("advancedSettings.newSyslogConfiguration"), "SyslogProperties.screen") %>
</fieldset>
<% } %>
<% if (model.isForHost() || model.isForSecurityProfile()) { %>
<fieldset><legend><%= h(rm.getString("advancedSettings.agent")) %></legend>
<table>
<%= field(rm.getString("advancedSettings.autoRequiresUpdate"), select("autoRequiresUpdate", model.getAutoRequiresUpdate(),
	-1, model.getAutoRequiresUpdateDefaultString(), 1, PlatformResources.YES.getString(uiLocale), 0, PlatformResources.NO.getString(uiLocale))) %>
<%= field(rm.getString("advancedSettings.detectionEngineState"), select("detectionEngineState", model.getDetectionEngineState(),
	-1, model.getDetectionEngineStateDefaultString(), 1, PlatformResources.ON.getString(uiLocale), 0, PlatformResources.OFF.getString(uiLocale))) %>
<%= field(rm.getString("advancedSettings.agentHardeningPassword"), password("agentHardeningPasswordValue", model.getAgentHardeningPasswordValue())
	+ " " + password("agentHardeningPasswordConfirm", model.getAgentHardeningPasswordConfirm())) %>
</table>
</fieldset>
<% } %>
<% for (AdvancedSettingPlugin.TabSetting tab : model.getTabSettings()) {
	if (!tab.isTabVisible(model.isUserChooseToHideUnlicensedModules()) || tab.getJspPath() == null || tab.getJspPath().length() == 0) { continue; }
	for (AdvancedSetting s : tab.getSettingsList()) { specialIDs.add(s.getElementID()); }
	request.setAttribute("settingsSection", tab); %>
<fieldset><legend><%= h(tab.getTitle() == null ? tab.getID() : tab.getTitle().getString(uiLocale)) %></legend>
<jsp:include page="<%= tab.getJspPath() %>" flush="true"/>
</fieldset>
<% } %>
<fieldset><legend><%= h(rm.getString("advancedSettings.settings")) %></legend>
<table>
<% for (AdvancedSetting s : model.getSettings()) {
	if (specialIDs.contains(s.getElementID())) { continue; } %>
<%= field(s.getSettingInfo().getLabel(uiLocale), settingField(s.getSettingInfo(), s.getElementID(), s.getValue(), model.getInheritedString(s.getSettingInfo()), true, !editable, uiLocale)) %>
<% } %>
</table>
</fieldset>
<fieldset><legend><%= h(rm.getString("advancedSettings.census")) %></legend>
<div><%= check("inheritGlobalServerForCensus", model.isinheritGlobalServerForCensus(), rm.getString("advancedSettings.inheritGlobalServerForCensus")) %></div>
<div><%= select("serverModeForCensus", model.isCensusUseGlobalServer() ? 0 : 1, 0, rm.getString("advancedSettings.census.globalServer"), 1, rm.getString("advancedSettings.census.localServer")) %></div>
<div><%= check("censusUseProxyForGlobalServer", model.isCensusUseProxyForGlobalServer(), rm.getString("advancedSettings.census.useProxy")) %>
<%= select("censusProxyIDForGlobalServer", model.getProxyList(), "proxyID", "name", model.getCensusProxyIDForGlobalServer(), "") %></div>
</fieldset>
<% if (editable) { %><p><%= button(PlatformResources.BUTTON_SAVE.getString(uiLocale), "SAVE", "") %> <%= button(rm.getString("advancedSettings.reset"), "RESET", "") %></p><% } %>
<%@ include file="/WEB-INF/jspf/end.jspf" %>
