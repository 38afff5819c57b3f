<%@ include file="/WEB-INF/jspf/page.jspf" %><%@
 page import="com.dranotix.manager.webclient.screens.EnvironmentVariablesBean" %><%
	EnvironmentVariablesBean model = (EnvironmentVariablesBean) request.getAttribute("model");
	String query = (model.getHostID() != null ? "hostID=" + model.getHostID() : "") + (model.getSecurityProfileID() != null ? "&securityProfileID=" + model.getSecurityProfileID() : "");
	String propertiesPath = "EnvironmentVariableProperties.screen?" + query;
	String openRow = "windowOpen(" + js(propertiesPath + "&nameHash=") + "+'[ID]');";
%><%@ include file="/WEB-INF/jspf/begin.jspf" %>
<%= hidden("hostID", model.getHostID()) %>
<%= hidden("securityProfileID", model.getSecurityProfileID()) %>
<% if (model.canEdit()) { %>
<div class="toolbar">
<%= openButton(rm.getString("environmentVariables.new"), propertiesPath + "&newFlag=true") %>
<%= openSelectedButton(rm.getString("environmentVariables.properties"), propertiesPath, "nameHash") %>
<%= confirmSelectedButton(rm.getString("environmentVariables.delete"), rm.getString("environmentVariables.delete.confirm"), "DELETE", "mainTable") %>
</div>
<% } %>
<%	List<com.dranotix.ui1.Datatable2Column> columns = Arrays.asList(
		column("name", rm.getString("environmentVariables.column.name"), "text"),
		column("effectiveValue", rm.getString("environmentVariables.column.value"), "text"),
		column("inherited", rm.getString("environmentVariables.column.inherited"), "text")); %>
<ui1:datatable2 id="mainTable" list="<%= model.getList() %>" columns="<%= columns %>" idProperty="nameHash" multiSelect="true"
 ondblclick="<%= openRow %>" emptyText='<%= rm.getString("environmentVariables.empty") %>'/>
<%@ include file="/WEB-INF/jspf/end.jspf" %>
