<%@ include file="/WEB-INF/jspf/page.jspf" %><%@
 page import="com.dranotix.manager.webclient.screens.TenantPropertiesBean,
 com.pelsavio.ds.platform.objects.mt.TenantFeature" %><%
	TenantPropertiesBean model = (TenantPropertiesBean) request.getAttribute("model");
	String k = "tenantProperties.";
	List<String> timeZones = new ArrayList<String>(Arrays.asList(java.util.TimeZone.getAvailableIDs()));
	Collections.sort(timeZones);
	boolean general = model.canEditGeneral();
	Set<String> checkedModules = new HashSet<String>(Arrays.asList(model.getCheckedModules() == null ? new String[0] : model.getCheckedModules()));
	Set<String> enabledFeatures = new HashSet<String>(Arrays.asList(model.getEnabledFeatures() == null ? new String[0] : model.getEnabledFeatures()));
	Set<String> disabledFeatures = new HashSet<String>(Arrays.asList(model.getDisabledFeatures() == null ? new String[0] : model.getDisabledFeatures()));
%><%@ include file="/WEB-INF/jspf/begin.jspf" %>
<%= hidden("tenantID", model.getTenantID()) %>
<%= hidden("canEditGeneralProperties", model.canEditGeneral()) %>
<%= hidden("canEditModules", model.canEditModules()) %>
<%= hidden("canEditFeatures", model.canEditFeatures()) %>
<fieldset><legend><%= h(rm.getString(k + "general")) %></legend>
<table>
<%= field(rm.getString(k + "name"), text("name", model.getName(), !general)) %>
<%= field(rm.getString(k + "description"), area("description", model.getDescription())) %>
<%= field(rm.getString(k + "language"), "<select name=\"locale\">" + model.getLanguageOptions() + "</select>") %>
<%= field(rm.getString(k + "timezone"), select("timezone", timeZones, model.getTimeZoneID())) %>
<%= field(rm.getString(k + "state"), model.isStateChangable() ? "<select name=\"state\">" + model.getStateOptions() + "</select>" : h(model.getStateAsString()) + hidden("state", model.getState())) %>
<%= show(rm.getString(k + "guid"), model.getGuid()) %>
<%= show(rm.getString(k + "databaseName"), model.getDatabaseName()) %>
<%= field(rm.getString(k + "databaseServer"), model.canEditDBServers() && model.getDatabaseServerLink() != null ? "<a href=\"#\" onclick=\"" + h(model.getDatabaseServerLink() + "return false;") + "\">" + h(model.getDatabaseServer()) + "</a>" : h(model.getDatabaseServer())) %>
<%= show(rm.getString(k + "databaseInstanceType"), model.getDatabaseInstanceType()) %>
<%= show(rm.getString(k + "managerNode"), model.getManagerNode()) %>
<%= show(rm.getString(k + "agentInitiatedActivation"), model.getAgentInitiatedActivation()) %>
<% if (model.canEnableDemoMode() || model.isDemoMode()) { %>
<%= field("", check("demomode", model.isDemoMode(), rm.format(k + "demoMode", new Object[] { model.getNumberOfDemoModeTenants(), model.getMaximumDemoModeTenants() }))) %>
<% } else { %><%= hidden("demomode", model.isDemoMode()) %><% } %>
</table>
</fieldset>
<fieldset><legend><%= h(rm.getString(k + "modules")) %></legend>
<div><%= check("allModulesVisible", model.isAllModulesVisible(), rm.getString(k + "allModulesVisible")) %></div>
<% if (model.getModules() != null) { for (TenantPropertiesBean.Module module : model.getModules()) { %>
<div style="margin-left:20px"><input type="checkbox" name="modulesVisible" id="modulesVisible_<%= h(module.getCode()) %>" value="<%= h(module.getCode()) %>"<%= checkedModules.contains(module.getCode()) ? " checked=\"checked\"" : "" %><%= model.canEditModules() ? "" : " disabled=\"disabled\"" %> onclick="setChanged();"/><label for="modulesVisible_<%= h(module.getCode()) %>"><%= h(module.getName()) %></label></div>
<% } } %>
<div><%= check("hideUnlicensedModules", model.isHideUnlicensedModules(), rm.getString(k + "hideUnlicensedModules")) %></div>
</fieldset>
<% if (model.getEnableableFeatureCount() > 0 || model.getDisableableFeatureCount() > 0) { %>
<fieldset><legend><%= h(rm.getString(k + "features")) %></legend>
<% for (TenantFeature feature : model.getEnableableFeatures()) { %>
<div><input type="checkbox" name="enableFeatures" value="<%= h(feature.getFeatureName()) %>"<%= enabledFeatures.contains(feature.getFeatureName()) ? " checked=\"checked\"" : "" %><%= model.canEditFeatures() ? "" : " disabled=\"disabled\"" %> onclick="setChanged();"/> <%= h(rm.getString(k + "enable")) %> <%= h(feature.getDisplayName().getString(uiLocale)) %></div>
<% } %>
<% for (TenantFeature feature : model.getDisableableFeatures()) { %>
<div><input type="checkbox" name="disableFeatures" value="<%= h(feature.getFeatureName()) %>"<%= disabledFeatures.contains(feature.getFeatureName()) ? " checked=\"checked\"" : "" %><%= model.canEditFeatures() ? "" : " disabled=\"disabled\"" %> onclick="setChanged();"/> <%= h(rm.getString(k + "disable")) %> <%= h(feature.getDisplayName().getString(uiLocale)) %></div>
<% } %>
</fieldset>
<% } %>
<% if (!model.isNew()) { %>
<fieldset><legend><%= h(rm.getString(k + "statistics")) %></legend>
<table>
<% if (model.getTenantDBSizeDisplayInfo() != null) { %><%= show(rm.getString(k + "dbSize"), model.getTenantDBSizeDisplayInfo().getDbSizeText()) %><% } %>
<% if (model.getTenantJobsDisplayInfo() != null) { %><%= show(rm.getString(k + "jobs"), model.getTenantJobsDisplayInfo().getTotal()) %><% } %>
<% if (model.getTenantLoginsDisplayInfo() != null) { %><%= show(rm.getString(k + "logins"), model.getTenantLoginsDisplayInfo().getTotal()) %><% } %>
<% if (model.getTenantSecurityEventsDisplayInfo() != null) { %><%= show(rm.getString(k + "securityEvents"), model.getTenantSecurityEventsDisplayInfo().getTotal()) %><% } %>
<% if (model.getTenantSystemEventsDisplayInfo() != null) { %><%= show(rm.getString(k + "systemEvents"), model.getTenantSystemEventsDisplayInfo().getTotal()) %><% } %>
</table>
<p><%= h(model.getStatisticsLegendText()) %></p>
</fieldset>
<% } %>
<% if (model.getTabList() != null) { for (TenantPropertiesBean.TenantTab tab : model.getTabList()) {
	if (tab.getJspPath() == null || tab.getJspPath().isEmpty()) { continue; } %>
<fieldset><legend><%= h(tab.getTabName() == null ? "" : tab.getTabName().getString(uiLocale)) %></legend>
<jsp:include page="<%= tab.getJspPath() %>"/>
</fieldset>
<% } } %>
<p>
<% if (model.canSignInAsTenant()) { %><%= button(rm.getString(k + "authenticateAs"), "AUTHENTICATEAS", "") %><% } %>
</p>
<%= saveButtons(uiLocale, general || model.canEditModules() || model.canEditFeatures()) %>
<%@ include file="/WEB-INF/jspf/end.jspf" %>
