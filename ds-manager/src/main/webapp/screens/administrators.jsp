<%@ include file="/WEB-INF/jspf/page.jspf" %><%@
 page import="com.dranotix.manager.webclient.screens.AdministratorsBean" %><%
	AdministratorsBean model = (AdministratorsBean) request.getAttribute("model");
%><%@ include file="/WEB-INF/jspf/begin.jspf" %><%@ include file="/WEB-INF/jspf/filters.jspf" %>
<%= hidden("mode", model.getMode()) %>
<% if (model.getMode() == 0) { %>
<div class="toolbar">
<%= openSelectedButton(rm.getString("administrators.setPassword"), "SetPassword.screen", "administratorID") %>
<% if (!model.isSingleUser()) { %>
<%= scriptButton(rm.getString("administrators.assignRole"), "doOpenModalDialog('AssignAdministratorRole.screen?mode=" + model.getMode() + "',500,300);") %>
<% } %>
<% if (model.isAllowSyncWithDirectories() && !model.isActiveDirectoryDisabled()) { %>
<%= openButton(rm.getString("administrators.synchronizeDirectory"), "SSOWizard.screen") %>
<% } %>
</div>
<% } %>
<%
	Collection<?> listRows = model.getList();
	Sorting2<?> listSorting = model.getSorting();
	Paging2 listPaging = model.getPaging();
	Grouping2 listGrouping = model.getGrouping();
	AdvancedSearch2<?> listSearch = model.getSearch();
	String listKey = model.getMode() == 0 ? "administrators" : "apiKeys";
	String listProperties = model.getMode() == 0 ? "AdministratorProperties.screen" : "APIKeyWizard.screen?mode=1";
	String listIdParameter = "administratorID";
	String listIdProperty = "administratorID";
	String[] listColumns = { "username", "summaryDescription", "name", "autoJoinedAdministratorRole", "lockoutIcon", "signedInIcon", "mfaEnabledIcon",
		"summaryLastSignIn", "phoneNumber", "mobileNumber", "pagerNumber", "emailAddress", "externalIcon", "primaryContactIcon" };
	String[] listCommands = { "DELETE", "LOCKOUT", "UNLOCK" };
	pageContext.setAttribute("listNewId", 0);
	if (model.getMode() == 0) {
		pageContext.setAttribute("listColumnSettings", model.getSettingKey());
	}
%><%@ include file="/WEB-INF/jspf/list.jspf" %>
<%@ include file="/WEB-INF/jspf/end.jspf" %>
