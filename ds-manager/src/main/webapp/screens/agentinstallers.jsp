<%@ include file="/WEB-INF/jspf/page.jspf" %><%@
 page import="com.dranotix.manager.webclient.screens.AgentInstallersBean,
 com.dranotix.manager.webclient.screens.NewInstallerWizardBean" %><%
	AgentInstallersBean model = (AgentInstallersBean) request.getAttribute("model");
	pageContext.setAttribute("listNoNew", Boolean.TRUE);
%><%@ include file="/WEB-INF/jspf/begin.jspf" %><%@ include file="/WEB-INF/jspf/filters.jspf" %>
<div class="toolbar">
<% if (NewInstallerWizardBean.canImportSoftware(context)) { %><%= scriptButton(rm.getString("agentInstallers.import"), "windowOpen('NewInstallerWizard.screen','NewInstallerWizard',"
	+ NewInstallerWizardBean.DIALOG_DEFAULT_WIDTH + "," + NewInstallerWizardBean.DIALOG_DEFAULT_HEIGHT + ");") %><% } %>
<%= selectedButton(rm.getString("agentInstallers.exportPackage"), "EXPORT", "mainTable") %>
<%= selectedButton(rm.getString("agentInstallers.extract"), "EXTRACT", "mainTable") %>
<%= openButton(rm.getString("agentInstallers.deploymentScripts"), "AgentInstallerDeploymentScripts.screen") %>
</div>
<%
	Collection<?> listRows = model.getList();
	Sorting2<?> listSorting = model.getSorting();
	Paging2 listPaging = model.getPaging();
	Grouping2 listGrouping = model.getGrouping();
	AdvancedSearch2<?> listSearch = model.getSearch();
	String listKey = "agentInstallers";
	String listProperties = "AgentInstallerProperties.screen";
	String listIdParameter = "agentInstallerID";
	String listIdProperty = "agentInstallerID";
	String[] listColumns = { "icon", "name", "summaryPlatform", "version", "latestIcon", "summaryReleaseType", "summaryDownloaded" };
	String[] listCommands = { "DELETE" };
%><%@ include file="/WEB-INF/jspf/list.jspf" %>
<%@ include file="/WEB-INF/jspf/end.jspf" %>
