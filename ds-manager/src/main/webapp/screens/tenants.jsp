<%@ include file="/WEB-INF/jspf/page.jspf" %><%@
 page import="com.dranotix.manager.webclient.screens.TenantsBean,
 com.dranotix.manager.webclient.screens.TenantDatabaseUpgradeWizardBean,
 com.dranotix.manager.webclient.screens.TenantTemplateCreationWizardBean,
 com.pelsavio.ds.platform.objects.security.Rights" %><%
	TenantsBean model = (TenantsBean) request.getAttribute("model");
%><%@ include file="/WEB-INF/jspf/begin.jspf" %><%@ include file="/WEB-INF/jspf/filters.jspf" %>
<div class="toolbar">
<% if (model.canCreateTenants() && model.isMultiTenantReady()) { %><%= openButton(rm.getString("tenants.new"), "TenantCreationWizard.screen") %><% } %>
<% if (model.isT0Context()) { %>
<%= scriptButton(rm.getString("tenants.signInAsTenant"), "var id=selectedIds().split(',')[0]; if (id) { post('AUTHENTICATEAS', id); }") %>
<%= selectedButton(rm.getString("tenants.resendConfirmation"), "RESENDCONFIRMATION", "mainTable") %>
<% } %>
<% if (model.canEditTenantDatabaseServers()) { %><%= openButton(rm.getString("tenants.databaseServers"), "TenantsDatabaseServers.screen") %><% } %>
<% if (model.canEditTenantDatabaseServers() && model.isMultiTenantReady()) { %><%= scriptButton(rm.getString("tenants.upgradeDatabase"), "var id=selectedIds().split(',')[0]; if (id) { windowOpen('TenantDatabaseUpgradeWizard.screen?tenantId=' + id,'TenantDatabaseUpgradeWizard',"
	+ TenantDatabaseUpgradeWizardBean.DIALOG_DEFAULT_WIDTH + "," + TenantDatabaseUpgradeWizardBean.DIALOG_DEFAULT_HEIGHT + "); }") %><% } %>
<% if (model.can(Rights.Right.EDIT_TENANT_SETTINGS) && model.isMultiTenantReady()) { %><%= scriptButton(rm.getString("tenants.createTemplate"), "windowOpen('TenantTemplateCreationWizard.screen','TenantTemplateCreationWizard',"
	+ TenantTemplateCreationWizardBean.DIALOG_DEFAULT_WIDTH + "," + TenantTemplateCreationWizardBean.DIALOG_DEFAULT_HEIGHT + ");") %><% } %>
<%= h(rm.getString("tenants.timescale")) %>
<select onchange="post('CHANGEFILTER', this.value);">
<%= option(TenantsBean.TIMESCALE_24HOUR, rm.getString("tenants.timescale.24hour"), !model.getTimeScaleText().equals(rm.getString("tenants.timescale.7day"))) %>
<%= option(TenantsBean.TIMESCALE_7DAY, rm.getString("tenants.timescale.7day"), model.getTimeScaleText().equals(rm.getString("tenants.timescale.7day"))) %>
</select>
</div>
<%
	Collection<?> listRows = model.getList();
	Sorting2<?> listSorting = model.getSorting();
	Paging2 listPaging = model.getPaging();
	Grouping2 listGrouping = model.getGrouping();
	AdvancedSearch2<?> listSearch = model.getSearch();
	String listKey = "tenants";
	String listProperties = "TenantProperties.screen";
	String listIdParameter = "tenantID";
	String listIdProperty = "tenantID";
	String[] listColumns = { "name", "databaseName", "summaryDatabaseSize", "summaryLocale", "summaryStateIcon", "summaryState", "summaryLicenseMode",
		"summaryTimeZone", "summaryTotalJobs", "summaryTotalLogins", "summaryTotalSecurityEvents", "summaryTotalSystemEvents", "summaryDatabaseServer",
		"summaryDatabaseInstanceType", "summaryManagerNode", "demoMode", "summaryModulesVisible" };
	String[] listCommands = model.canDeleteTenants() ? new String[] { "DELETE", "EXPORT" } : new String[] { "EXPORT" };
%><%@ include file="/WEB-INF/jspf/list.jspf" %>
<%@ include file="/WEB-INF/jspf/end.jspf" %>
