<%@ include file="/WEB-INF/jspf/page.jspf" %><%@
 page import="com.dranotix.manager.webclient.screens.TenantCreationWizardBean" %><%
	TenantCreationWizardBean model = (TenantCreationWizardBean) request.getAttribute("model");
	String k = "tenantCreationWizard.";
	List<String> timeZones = new ArrayList<String>(Arrays.asList(java.util.TimeZone.getAvailableIDs()));
	Collections.sort(timeZones);
	boolean tenantPage = model.isPage(TenantCreationWizardBean.PAGE_CREATION_TENANT);
	boolean adminPage = model.isPage(TenantCreationWizardBean.PAGE_CREATION_ADMIN);
%><%@ include file="/WEB-INF/jspf/begin.jspf" %>
<% if (tenantPage) { %>
<table>
<%= field(rm.getString(k + "tenantName"), text("tenantName", model.getTenantName())) %>
<%= field(rm.getString(k + "databaseServer"), select("databaseServerID", model.getDatabaseServerList(), "tenantDatabaseServerID", "name", model.getDatabaseServerID(), rm.getString(k + "databaseServer.default"))) %>
<%= field(rm.getString(k + "language"), "<select name=\"locale\">" + model.getLanguageOptions() + "</select>") %>
<%= field(rm.getString(k + "timezone"), select("timezone", timeZones, model.getTimeZoneID())) %>
</table>
<% } else { %>
<%= hidden("tenantName", model.getTenantName()) %>
<%= hidden("databaseServerID", model.getDatabaseServerID()) %>
<%= hidden("locale", model.getLocale()) %>
<%= hidden("timezone", model.getTimeZoneID()) %>
<% } %>
<% if (adminPage) { %>
<table>
<%= field(rm.getString(k + "adminAcct"), text("adminAcct", model.getAdminAcct())) %>
<%= field(rm.getString(k + "adminEmail"), text("adminEmail", model.getAdminEmail())) %>
</table>
<div><%= radio("passwordConfigType", TenantCreationWizardBean.PASSWORD, TenantCreationWizardBean.PASSWORD.equals(model.getPasswordConfigType()), rm.getString(k + "passwordConfigType.password")) %></div>
<table style="margin-left:20px">
<%= field(rm.getString(k + "adminPass"), password("adminPass", model.getPassword())) %>
<%= field(rm.getString(k + "adminPass2"), password("adminPass2", model.getPassword2())) %>
<tr><td></td><td><%= h(model.getPasswordRules()) %></td></tr>
</table>
<div><%= radio("passwordConfigType", TenantCreationWizardBean.EMAIL, TenantCreationWizardBean.EMAIL.equals(model.getPasswordConfigType()), rm.getString(k + "passwordConfigType.email")) %></div>
<div><%= radio("passwordConfigType", TenantCreationWizardBean.CONFIRM, TenantCreationWizardBean.CONFIRM.equals(model.getPasswordConfigType()), rm.getString(k + "passwordConfigType.confirm")) %></div>
<% } else { %>
<%= hidden("adminAcct", model.getAdminAcct()) %>
<%= hidden("adminEmail", model.getAdminEmail()) %>
<%= hidden("passwordConfigType", model.getPasswordConfigType()) %>
<%= hidden("adminPass", model.getPassword()) %>
<%= hidden("adminPass2", model.getPassword2()) %>
<% } %>
<% if (model.isPage(TenantCreationWizardBean.PAGE_CREATION_CONFIRM)) { %>
<p><%= h(rm.getString(k + "confirm")) %></p>
<table>
<%= show(rm.getString(k + "tenantName"), model.getTenantName()) %>
<%= show(rm.getString(k + "databaseServer"), model.getDatabaseServer() == null ? "" : prop(model.getDatabaseServer(), "name")) %>
<%= show(rm.getString(k + "timezone"), model.getTimeZoneID()) %>
<%= show(rm.getString(k + "adminAcct"), model.getAdminAcct()) %>
<%= show(rm.getString(k + "adminEmail"), model.getAdminEmail()) %>
<%= show(rm.getString(k + "template"), model.getNewTenantTemplateFrom()) %>
</table>
<% } else if (model.isPage(TenantCreationWizardBean.PAGE_CREATION_PROGRESS)) { %>
<p><%= h(rm.getString(k + "creating")) %></p>
<p id="progress"></p>
<% } else if (model.isPage(TenantCreationWizardBean.PAGE_RESULTS) || model.isPage(TenantCreationWizardBean.PAGE_ERROR)) { %>
<p><%= h(model.getResultMessage()) %></p>
<% if (model.getErrors()) { %><p class="error"><%= h(model.getSummaryErrorMessage()) %></p><% } %>
<% } %>
<%@ include file="/WEB-INF/jspf/wizardbuttons.jspf" %>
<%@ include file="/WEB-INF/jspf/end.jspf" %>
